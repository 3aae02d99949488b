/* Stand-in for the Testin crash-report SDK's cache base class (the SDK can't be had here): it holds the executor CacheManager runs its tasks on. */
package com.testin.agent.data.upload;

import java.util.concurrent.ExecutorService;

public abstract class BaseCache {

    protected ExecutorService executor;
}
