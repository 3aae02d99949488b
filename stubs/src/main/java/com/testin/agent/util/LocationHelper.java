/* Stand-in for the Testin crash-report SDK's location helper (the SDK can't be had here): the device's last known position from LocationManager. */
package com.testin.agent.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

    private static LocationHelper instance = null;
    private final Context context;

    private LocationHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    /** 0 when no position is known or the app may not read it. */
    public double getLongitude() {
        Location location = lastKnownLocation();
        return location == null ? 0 : location.getLongitude();
    }

    /** 0 when no position is known or the app may not read it. */
    public double getLatitude() {
        Location location = lastKnownLocation();
        return location == null ? 0 : location.getLatitude();
    }

    /** The newest last known position of the enabled providers. */
    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // the app holds no location permission
            }
        }
        return best;
    }
}
