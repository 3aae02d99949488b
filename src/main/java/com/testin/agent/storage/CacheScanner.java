package com.testin.agent.storage;

import com.testin.agent.core.GlobalConfig;
import com.testin.agent.data.Config;
import com.testin.agent.data.upload.TaskThreadFactory;
import com.testin.agent.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the cache files earlier runs left: start lists the files of the cache folder, and a little later
 * each is handed to CacheManager.uploadFileAsync. Files written after the start wait for the next one.
 */
final class CacheScanner {

    private static CacheScanner instance = null;
    private boolean started = false;

    private CacheScanner() {
    }

    static synchronized CacheScanner getInstance() {
        if (instance == null) {
            instance = new CacheScanner();
        }
        return instance;
    }

    /** Only the first call scans. */
    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        final List<String> found = new ArrayList<String>();
        File[] files = new File(Config.rootDir + "/Testin").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    found.add(file.getAbsolutePath());
                }
            }
        }
        if (found.isEmpty()) {
            return;
        }
        Logger.log("Found " + found.size() + " cache files to upload.");
        new TaskThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(Limits.scanDelay);
                } catch (InterruptedException e) {
                    return;
                }
                // uploadFileAsync reads the settings; without them the files stay for a later start.
                if (GlobalConfig.config == null) {
                    Logger.log("No agent settings: cache files stay.");
                    return;
                }
                for (String filename : found) {
                    CacheManager.getInstance().uploadFileAsync(filename);
                }
            }
        }).start();
    }
}
