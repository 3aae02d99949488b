package com.brarefen.android;

import android.os.Looper;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement server on 127.0.0.1 and points the app's server address at it before
 * any app class reads it (one server for each Robolectric sandbox).
 */
public abstract class AppTestBase {

    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ReplacementServer(0).start();
            System.setProperty("brarefen.server", server.baseUrl());
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            looper.poll(50);
            looper.idle();
        }
    }
}
