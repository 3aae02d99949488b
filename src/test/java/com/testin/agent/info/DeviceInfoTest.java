/*
 * Checks the JSON that DeviceInfo builds from the Robolectric device: Android id, app version, OS
 * release, package name, orientation and screen size in pixels. The qualifiers fix a 360 by 640 dp
 * screen at xhdpi, and switching to landscape expects width and height to swap.
 */
package com.testin.agent.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceInfoTest {

    @Test
    public void describesDeviceAppAndScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b678");
        // The shadow's mutable package info sets the versionName the app reports without a real
        // install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3";

        JSONObject json = new JSONObject(DeviceInfo.getInstance(app).toJson());
        assertEquals("5f3a9c01d2e4b678", json.getString("und"));
        assertEquals("2.3", json.getString("av"));
        assertEquals(Build.VERSION.RELEASE, json.getString("ov"));
        assertEquals("com.brarefen.android", json.getString("pgn"));
        assertEquals("portrait", json.getString("ori"));
        // 360 dp at xhdpi's density of 2 gives 720 px; 640 dp gives 1280 px.
        assertEquals("720", json.getString("sw"));
        assertEquals("1280", json.getString("sh"));

        // "+land" adds to the current qualifiers. The second call is expected to report the new
        // orientation, not values kept from the first call.
        RuntimeEnvironment.setQualifiers("+land");
        json = new JSONObject(DeviceInfo.getInstance(app).toJson());
        assertEquals("landscape", json.getString("ori"));
        assertEquals("1280", json.getString("sw"));
        assertEquals("720", json.getString("sh"));
    }
}
