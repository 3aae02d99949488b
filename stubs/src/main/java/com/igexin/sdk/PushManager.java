/*
 * Stand-in for the Getui push SDK's PushManager (the push service can't be had here).
 * initialize() does what the push service does once it is connected: it hands the app a
 * client id through the app's push receiver (action 10002). Payload messages (action 10001)
 * are handed to the same receiver by whoever plays the push service in a run.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    /** The broadcast action the app's push receiver is registered for in the manifest. */
    public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";

    private static final PushManager INSTANCE = new PushManager();

    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent(ACTION_PUSH);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }
}
