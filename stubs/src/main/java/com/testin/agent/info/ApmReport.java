/* Stand-in for the Testin crash-report SDK's APM report (the SDK can't be had here): load reads the records a cache file stores, one JSON object a line; build writes them as one JSON report. */
package com.testin.agent.info;

import com.testin.agent.core.ErrorReporter;
import com.testin.agent.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApmReport {

    private final String type;
    private final long time;
    private JSONArray records = new JSONArray();

    public ApmReport(String type, long time) {
        this.type = type;
        this.time = time;
    }

    /**
     * Reads the stored records. A line that is not a JSON object is skipped; false when no record is left.
     */
    public boolean load(String stored) {
        JSONArray loaded = new JSONArray();
        for (String line : stored.split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                loaded.put(new JSONObject(line));
            } catch (JSONException e) {
                Logger.log("Skip a stored record that is not JSON: " + line);
            }
        }
        if (loaded.length() == 0) {
            return false;
        }
        records = loaded;
        return true;
    }

    public String build() {
        JSONObject report = new JSONObject();
        try {
            report.put("type", type);
            report.put("tm", time);
            report.put("data", records);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        return report.toString();
    }
}
