/*
 * Buffers report records in memory and on disk and schedules their upload through a lazily created
 * single-thread executor. The first getInstance call creates the cache directory under
 * Config.rootDir and starts CacheScanner. addNetworkRecord enriches each record with interface and
 * transaction stats, then queues a FlushTask once the list passes 20 entries. saveToLastSave
 * appends to the Lastsave file and queues an UploadTask once that file reaches Limits.maxFileSize.
 * saveTempFile writes Tcache_ files, and uploadCacheFile handles both file kinds: it sends a file
 * and deletes it. The public entry points are synchronized on the one instance, so they run one
 * after another.
 */
package com.testin.agent.storage;

import com.testin.agent.core.ErrorReporter;
import com.testin.agent.core.GlobalConfig;
import com.testin.agent.data.Config;
import com.testin.agent.data.upload.BaseCache;
import com.testin.agent.data.upload.TaskThreadFactory;
import com.testin.agent.data.upload.Uploader;
import com.testin.agent.util.Logger;
import com.testin.agent.util.Utils;
import com.testin.agent.info.ApmReport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 提供缓存数据的读写和打包功能. */
public final class CacheManager extends BaseCache{
    /** APM数据缓存 */
    List cacheList = new ArrayList();
    /** 存储未上传APM数据的文件路径 */
    private String lastSaveFile;
    /**
     * Set by init; the Lastsave and Tcache_ files live here, and uploadCacheFile tells them apart
     * by the "Tcache_" substring in the path.
     */
    String cacheDir;

    private static CacheManager instance = null;

    /**
     * Constructing the instance has side effects: it creates the directory and starts the scanner
     * through init.
     */
    private CacheManager() {
        init();
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * 读取缓存文件并上传，上传后删除该文件
     */
    final synchronized void uploadCacheFile(String filename) {
        // Null or empty content skips everything, so such a file is neither uploaded nor deleted.
        String strJson = Utils.readFile(filename);
        //读出内容非空时开始发送
        if (strJson != null && strJson.length() > 0) {
            if (filename.contains("Tcache_")) {
                new Uploader().upload(Config.uploadUrl, strJson, true);
                File file = new File(filename);
                file.delete();
            } else {
                // Files without "Tcache_" in the path are parsed into an ApmReport; if load fails,
                // the file stays on disk untouched.
                ApmReport report = new ApmReport("subapm", System.currentTimeMillis());
                if (report.load(strJson)) {
                    new Uploader().upload(Config.uploadUrl, report.build(), true);
                    File file = new File(filename);
                    file.delete();
                }
            }
        }
    }



    private void init() {
        cacheDir = Config.rootDir + "/Testin";
        lastSaveFile = cacheDir + "/Lastsave";
        File dir = new File(cacheDir);
        // mkdir creates only the last path level, so Config.rootDir must already exist for the
        // cache folder to be made.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // The scanner is started only after the directory has been ensured.
        CacheScanner.getInstance().start();
    }

    final synchronized boolean saveToLastSave(String str) {
        FileWriter writer;
        // Called first so the Lastsave file exists before the append; the same File object is
        // reused for the size check below.
        File file = getLastSaveFile();
        try {
            writer = new FileWriter(lastSaveFile, true);
            writer.write(str);
            writer.close();
        } catch (IOException e) {
            ErrorReporter.report(e);
            return false;
        }
        // 如果文件过大，则上传
        if (file.length() >= Limits.maxFileSize) {
            // The size is checked after the append, so the write that crosses the limit triggers
            // upload. For example, with a 100 KB limit, a 98 KB file plus a 3 KB record reaches
            // 101 KB, which is at least 100 KB, so the upload is queued.
            uploadFileAsync(file.getAbsolutePath());
        }
        return true;
    }

    private String attachStats(String payload) {
        // tm defaults to the current time; a nonzero "tm" in the payload replaces it, and that
        // moment selects which stats records are attached.
        long tm = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject(payload);
            if(json.has("tm")){
                if(0 != json.getLong("tm")){
                    // tm非0时表示发生时间
                    tm = json.getLong("tm");
                }
            }
            json.put("iacs", new JSONArray(GlobalConfig.interfaceStats.getRecords(tm)));
            json.put("tacs", new JSONArray(GlobalConfig.transactionStats.getRecords(tm)));
            // payload is replaced only after both arrays have been added; any exception, such as
            // non-JSON input, is reported and the original text is returned unchanged.
            payload = json.toString();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return payload;
    }


    /**
     * 记录一条网络请求数据到缓存, 缓存超过20条时写入文件
     */
    public synchronized void addNetworkRecord(String record) {
        String strJson = attachStats(record);
        cacheList.add(strJson);
        Logger.log("Record network to cache: " + strJson);
        // The check is strictly greater than 20, so the 21st record triggers the flush.
        if (cacheList.size() > 20) {
            flushCache();
            Logger.log("Save cache list of APM into file.");
        }
    }

    /**
     * executor is not declared here, so it is inherited from BaseCache; the one-thread pool runs
     * flush and upload tasks one at a time, in submission order.
     */
    public ExecutorService getExecutor() {
        if(executor == null){
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }




    /**
     * 将数据保存到临时缓存文件
     */
    public synchronized boolean saveTempFile(String str) {
        boolean returnValue = true;
        FileWriter writer;
        // The name uses the current milliseconds; two saves in the same millisecond get the same
        // name, and because the writer appends, the second write is added to the first file.
        String filename = cacheDir + "/Tcache_" + System.currentTimeMillis();
        try {
            writer = new FileWriter(filename, true);
            writer.write(str);
            writer.close();
        } catch (IOException e) {
            ErrorReporter.report(e);
            returnValue = false;
        }
        return returnValue;
    }



    /**
     * 将apm数据缓存至文件中
     */
    public synchronized void flushCache() {
        TaskThreadFactory tf = new TaskThreadFactory();
        // The factory's Thread is handed to the executor as a Runnable, so the pool thread calls
        // its run method directly rather than starting that thread.
        Thread t = tf.newThread(new FlushTask(this));
        if (getExecutor() != null) {
            getExecutor().execute(t);
        }
    }

    /**
     * 异步上传缓存文件
     */
    public synchronized void uploadFileAsync(String filename) {
        // Upload is skipped while the app is in the background, unless reporting in the background
        // is enabled.
        if (!GlobalConfig.config.isReportOnBack()
                && !GlobalConfig.isForeground) {
            return;
        }
        // Upload is also skipped when the config allows Wi-Fi only and Wi-Fi is not connected;
        // with Wi-Fi on, or without that setting, it proceeds.
        if (!Utils.isWifiConnected() && GlobalConfig.config.isReportOnlyWifi()) {
            return;
        }
        TaskThreadFactory tf = new TaskThreadFactory();
        Thread t = tf.newThread(new UploadTask(this, filename));
        if (getExecutor() != null) {
            getExecutor().execute(t);
        }
    }


    public synchronized File getLastSaveFile() {
        File file = new File(lastSaveFile);
        // The file is created on demand; if creation throws, the error is reported and null is
        // returned instead of a File.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ErrorReporter.report(e);
                file = null;
            }
        }
        return file;
    }

}
