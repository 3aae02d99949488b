package com.testin.agent.storage;

import com.testin.agent.util.Logger;

import java.util.ArrayList;
import java.util.List;

/** Moves the records CacheManager holds in memory to its Lastsave file, one record a line. */
final class FlushTask implements Runnable {

    private final CacheManager manager;

    FlushTask(CacheManager manager) {
        this.manager = manager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        List records;
        synchronized (manager) {
            records = new ArrayList(manager.cacheList);
            manager.cacheList.clear();
        }
        if (records.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object record : records) {
            sb.append(record).append('\n');
        }
        if (!manager.saveToLastSave(sb.toString())) {
            // Not written: the records go back in front of the ones added since.
            synchronized (manager) {
                manager.cacheList.addAll(0, records);
            }
            Logger.log("Records stay in memory: Lastsave can't be written.");
        }
    }
}
