/* Stand-in for the Testin crash-report SDK's logger (the SDK can't be had here): it writes to the Android log. */
package com.testin.agent.util;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.d("TestinAgent", msg);
    }
}
