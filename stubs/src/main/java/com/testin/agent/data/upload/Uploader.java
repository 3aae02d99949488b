/* Stand-in for the Testin crash-report SDK's uploader (the SDK can't be had here): it posts a body to a URL with HttpURLConnection. */
package com.testin.agent.data.upload;

import com.testin.agent.core.ErrorReporter;
import com.testin.agent.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader {

    /**
     * Posts body to url, as JSON when json is true. Returns whether the server answered 2xx; a failure is
     * reported and returns false.
     */
    public boolean upload(String url, String body, boolean json) {
        HttpURLConnection conn = null;
        try {
            byte[] bytes = body.getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int code = conn.getResponseCode();
            Logger.log("Posted " + bytes.length + " bytes to " + url + ": HTTP " + code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            ErrorReporter.report(e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
