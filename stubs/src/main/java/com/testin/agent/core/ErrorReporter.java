/* Stand-in for the Testin crash-report SDK's internal error reporter (the SDK can't be had here): it logs the agent's own exceptions. */
package com.testin.agent.core;

import android.util.Log;

public class ErrorReporter {

    public static void report(Exception e) {
        Log.w("TestinAgent", "Agent error", e);
    }
}
