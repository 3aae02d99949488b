/*
 * Tests CacheManager against a local HttpServer that records the body of each request posted to
 * /upload. setUp points Config.uploadUrl at that server, resets the GlobalConfig static state and
 * empties the cache folder, because CacheManager is a singleton whose files and settings outlive
 * each test. CacheManager does its work on its own executor, so after queuing work each test calls
 * drain, which waits for that work to finish before files and posted bodies are checked.
 */
package com.testin.agent.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.testin.agent.core.GlobalConfig;
import com.testin.agent.data.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    /**
     * The server's handler thread adds to this list while the test thread reads it, so it needs to
     * be a thread-safe list.
     */
    private final List<String> posted = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private CacheManager cm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and the URL below reads that port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The body length isn't known up front, so chunks are copied until read returns -1.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            posted.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Config.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        // rootDir is static, so one temp folder is made for the first test and reused by the
        // others.
        if (Config.rootDir == null) {
            Config.rootDir = Files.createTempDirectory("testin").toString();
        }
        // A fresh Settings for each test stops a flag changed by an earlier test, such as
        // reportOnlyWifi, from carrying over.
        GlobalConfig.config = new GlobalConfig.Settings();
        GlobalConfig.config.context = RuntimeEnvironment.getApplication();
        GlobalConfig.config.reportOnBack = true;
        GlobalConfig.isForeground = true;
        cm = CacheManager.getInstance();
        // Deletes files left by earlier tests, so the listings and prefix lookups below see only
        // this test's files.
        for (File file : new File(cm.cacheDir).listFiles()) {
            file.delete();
        }
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void cachesFlushesAndUploadsRecords() throws Exception {
        cm.addNetworkRecord("{\"url\":\"/a\",\"tm\":0}");
        cm.addNetworkRecord("{\"url\":\"/b\"}");
        cm.flushCache();
        drain();
        // The last save file is expected to hold one JSON record per line, one for each record
        // added.
        String[] saved = read(cm.getLastSaveFile()).split("\n");
        assertEquals(2, saved.length);
        assertEquals("/a", new JSONObject(saved[0]).getString("url"));
        assertEquals(0, new JSONObject(saved[1]).getJSONArray("iacs").length());

        assertTrue(cm.saveTempFile("{\"crash\":\"boom\"}"));
        // Takes the first Tcache_ file; it is the one saveTempFile wrote, because setUp cleared
        // the folder and the empty Tcache_1 is made only after this lookup.
        File temp = new File(cm.cacheDir).listFiles((dir, name) -> name.startsWith("Tcache_"))[0];
        assertEquals("{\"crash\":\"boom\"}", read(temp));
        File empty = new File(cm.cacheDir, "Tcache_1");
        // A hand-made empty file, used to check that an empty file is neither posted nor deleted.
        assertTrue(empty.createNewFile());
        cm.uploadFileAsync(temp.getPath());
        cm.uploadFileAsync(empty.getPath());
        cm.uploadFileAsync(cm.cacheDir); // a folder can't be read as a file
        drain();
        // Only the non-empty temp file is expected to be posted, and its body is expected to be
        // the file's contents unchanged.
        assertEquals(Collections.singletonList("{\"crash\":\"boom\"}"), posted);
        assertFalse(temp.exists());
        assertTrue(empty.exists());
        assertTrue(new File(cm.cacheDir).isDirectory());
    }

    @Test
    public void fullLastSaveIsSentAsOneReportWithoutItsBrokenRecords() throws Exception {
        // Limits.maxFileSize is static and shared, so the old value is saved here and restored in
        // finally even if the test fails.
        long maxFileSize = Limits.maxFileSize;
        // A limit of 1 byte makes the last save count as full after a single flush, which queues
        // its upload.
        Limits.maxFileSize = 1;
        try {
            cm.addNetworkRecord("{\"url\":\"/c\"}");
            cm.addNetworkRecord("not json");
            cm.flushCache();
            drain();
            drain(); // the flush queued the upload
        } finally {
            Limits.maxFileSize = maxFileSize;
        }
        assertEquals(1, posted.size());
        JSONObject report = new JSONObject(posted.get(0));
        // The full save file is expected to go out as one JSON object of type "subapm" whose data
        // array drops the "not json" line and keeps the one valid record.
        assertEquals("subapm", report.getString("type"));
        JSONArray data = report.getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals("/c", data.getJSONObject(0).getString("url"));
        // The last save file is expected to be removed once it has been sent.
        assertFalse(new File(cm.cacheDir, "Lastsave").exists());
    }

    @Test
    public void uploadWaitsForForegroundAndWifiWhenTheSettingsSaySo() throws Exception {
        File file = new File(cm.cacheDir, "Tcache_2");
        Files.write(file.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        GlobalConfig.config.reportOnBack = false;
        GlobalConfig.isForeground = false;
        // With reportOnBack off and the app in the background, this upload is expected to wait.
        cm.uploadFileAsync(file.getPath());
        GlobalConfig.isForeground = true;
        GlobalConfig.config.reportOnlyWifi = true;
        cm.uploadFileAsync(file.getPath()); // Robolectric's active network is mobile
        drain();
        // Neither call is expected to post anything or remove the file.
        assertTrue(posted.isEmpty());
        assertTrue(file.exists());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi one, which lets the Wi-Fi-only upload
        // go through.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        cm.uploadFileAsync(file.getPath());
        drain();
        assertEquals(Collections.singletonList("{}"), posted);
        assertFalse(file.exists());
    }

    /** Waits until the tasks queued so far on CacheManager's single thread have run. */
    private void drain() throws Exception {
        // The executor runs one task at a time in order, so when an empty task finishes, every
        // task queued before it has finished too; the 10-second timeout fails the test instead of
        // letting it hang.
        cm.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
