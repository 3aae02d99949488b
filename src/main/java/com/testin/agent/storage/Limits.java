package com.testin.agent.storage;

/** Limits of the APM cache. */
final class Limits {

    /** The Lastsave file is uploaded once it holds this many bytes. */
    static long maxFileSize = 32 * 1024;

    /**
     * Milliseconds CacheScanner waits before uploading what it found: it is started from inside CacheManager's
     * constructor, so it waits until getInstance has returned, and leaves the app's start alone.
     */
    static long scanDelay = 3000;

    private Limits() {
    }
}
