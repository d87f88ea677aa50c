/*
 * Gives one location on request from the platform LocationManager. getCurrentPosition picks GPS if
 * enabled, else network. It returns that provider's last known fix at once, or otherwise waits for
 * a single update on the main looper. Failures come back as the class's error codes through the
 * same callback.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

/**
 * Reads the device's location providers.
 */
public class TSLocationManager {
    /** Error code: no location provider is enabled. */
    public static final int LOCATION_ERROR_UNAVAILABLE = 1;
    /** Error code: the app may not read the location. */
    public static final int LOCATION_ERROR_DENIED = 2;

    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One instance per application context, like the library's other singletons.
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    /** The name of the first enabled provider, GPS before network, or null when none is. */
    public String getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is checked first, so with both on, GPS wins.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    /** Hands the last known location to the callback, else the next one, else an error code. */
    public void getCurrentPosition(final TSLocationCallback callback) {
        final String provider = getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Returned as is, with no check of its age or accuracy.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                callback.onLocation(new TSLocation(context, last, ActivityRecognitionService.getMostProbableActivity(), provider));
                return;
            }
            // Zero interval and distance ask for the next fix as soon as possible; it arrives on
            // the main looper, so the callback runs on the main thread.
            locationManager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Removing the listener before calling back means the callback gets one
                    // location only.
                    locationManager.removeUpdates(this);
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), provider));
                }

                @Override
                public void onStatusChanged(String name, int status, Bundle extras) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            callback.onError(LOCATION_ERROR_DENIED);
        }
    }
}
