/*
 * Stand-in for the LinkedIn sign-in SDK's API helper (a sign-in service, not rebuilt here).
 * A profile request answers the one stand-in account, in the JSON shape of a profile, once
 * LISessionManager has signed it in.
 */
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    public static final String ACCOUNT_ID = "li-standin-1";
    public static final String ACCOUNT_EMAIL = "standin@linkedin.example";

    private static APIHelper instance;

    private final Context context;

    private APIHelper(Context context) {
        this.context = context;
    }

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void getRequest(Activity activity, String url, ApiListener listener) {
        if (!LISessionManager.getInstance(context).isAuthorized()) {
            listener.onApiError(new LIApiError("not signed in"));
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("id", ACCOUNT_ID);
            profile.put("emailAddress", ACCOUNT_EMAIL);
            profile.put("firstName", "Stand");
            profile.put("lastName", "In");
            profile.put("formattedName", "Stand In");
            listener.onApiSuccess(new ApiResponse(profile.toString()));
        } catch (JSONException e) {
            listener.onApiError(new LIApiError(e.getMessage()));
        }
    }
}
