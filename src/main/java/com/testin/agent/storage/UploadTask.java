package com.testin.agent.storage;

/** Uploads one cache file through CacheManager, which deletes the file once it is sent. */
final class UploadTask implements Runnable {

    private final CacheManager manager;
    private final String filename;

    UploadTask(CacheManager manager, String filename) {
        this.manager = manager;
        this.filename = filename;
    }

    @Override
    public void run() {
        manager.uploadCacheFile(filename);
    }
}
