/* Stand-in for the LinkedIn sign-in SDK's API response. */
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private final String data;

    public ApiResponse(String data) {
        this.data = data;
    }

    public JSONObject getResponseDataAsJson() throws JSONException {
        return new JSONObject(data);
    }
}
