/*
 * Reads GPS state and picks the most accurate last known location through the system
 * LocationManager of the application context.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

/**
 * The device's location providers.
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";

    public static boolean checkGPSEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The most accurate of the last known locations of all providers, or null. */
    public static Location getBestLastKnownLocation() {
        LocationManager manager = getLocationManager();
        Location best = null;
        // Only enabled providers are listed.
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                TLog.w(TAG, "getBestLastKnownLocation: no permission for %s", provider);
                continue;
            }
            // getAccuracy is a radius in metres, so smaller is better: fixes of 50 m and 20 m give
            // the 20 m one.
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) TPApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
