/* Stand-in for the Testin crash-report SDK's thread factory (the SDK can't be had here): it wraps a cache task in a named thread. */
package com.testin.agent.data.upload;

import java.util.concurrent.ThreadFactory;

public class TaskThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "testin-task");
        thread.setDaemon(true);
        return thread;
    }
}
