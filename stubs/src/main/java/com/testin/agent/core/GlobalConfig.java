/* Stand-in for the Testin crash-report SDK's global state (the SDK can't be had here): the agent's settings, whether the app is in the foreground, and the statistics attached to records. */
package com.testin.agent.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GlobalConfig {

    /** The agent's settings; the agent's start (or a test) sets them. Null until then. */
    public static Settings config;

    /**
     * Nothing here follows the app's lifecycle, so the app counts as in the foreground until a caller says
     * otherwise.
     */
    public static boolean isForeground = true;

    public static final Stats interfaceStats = new Stats();
    public static final Stats transactionStats = new Stats();

    public static class Settings {

        /** The app's context; Utils.isWifiConnected reads the network state through it. */
        public Context context;
        public boolean reportOnBack;
        public boolean reportOnlyWifi;
        public String appChannel = "";

        public boolean isReportOnBack() {
            return reportOnBack;
        }

        public boolean isReportOnlyWifi() {
            return reportOnlyWifi;
        }

        public String getAppChannel() {
            return appChannel;
        }
    }

    /** Interface or transaction statistics. Nothing in this app collects them, so no time has any record. */
    public static class Stats {

        public List<String> getRecords(long tm) {
            return new ArrayList<String>();
        }
    }
}
