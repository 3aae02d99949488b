/*
 * Stand-in for the LinkedIn sign-in SDK's session manager (a sign-in service, not rebuilt here).
 * init() signs in the one stand-in account at once, as the LinkedIn app would after the person
 * accepts, and reports it to the listener; APIHelper then answers that account's profile.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager instance;

    private boolean authorized;

    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    public void init(Activity activity, Scope scope, AuthListener listener, boolean showGoToAppStoreDialog) {
        authorized = true;
        listener.onAuthSuccess();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    boolean isAuthorized() {
        return authorized;
    }
}
