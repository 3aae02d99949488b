/* Stand-in for the Testin crash-report SDK's helpers (the SDK can't be had here): they read a file, the network state and device facts through the JDK and Android APIs. */
package com.testin.agent.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.testin.agent.core.GlobalConfig;
import com.testin.agent.info.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /** The file's text (UTF-8), or null when it can't be read. */
    public static String readFile(String filename) {
        try {
            InputStream in = new FileInputStream(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.log("Can't read " + filename + ": " + e);
            return null;
        }
    }

    /** Whether the active network is Wi-Fi, read through the settings' context; false without one. */
    public static boolean isWifiConnected() {
        if (GlobalConfig.config == null || GlobalConfig.config.context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) GlobalConfig.config.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** The device's ANDROID_ID, or "NA". */
    public static String readDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? "NA" : id;
    }

    /** The app's versionName, or "NA". */
    public static String readAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "NA" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "NA";
        }
    }

    /**
     * "portrait", "landscape" or "undefined". DeviceInfo re-reads the orientation on every getInstance call,
     * so the screen size, which turns with it, is stored in DeviceInfo.screenWidth and screenHeight here too.
     */
    public static String readOrientation(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DeviceInfo.screenWidth = metrics.widthPixels;
        DeviceInfo.screenHeight = metrics.heightPixels;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        }
        return "undefined";
    }
}
