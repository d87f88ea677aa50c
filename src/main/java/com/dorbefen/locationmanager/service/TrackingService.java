/*
 * Runs location tracking as an Android service driven by TSConfig flags. start marks tracking
 * enabled, starts the service and asks for a current position. onCreate then requests updates
 * every second on the main looper, but only in tracking mode 1 and with an enabled provider. Each
 * update adds the distance from the previous fix to the odometer and posts a TSLocation, carrying
 * the latest recognized activity, on the default EventBus. onDestroy removes the updates that
 * onCreate registered.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the location while enabled. In tracking mode 1 it follows the location provider, adds each
 * move to the odometer and posts each location on the EventBus; in mode 0 it requests no updates.
 */
public class TrackingService extends Service implements LocationListener {
    private static final long INTERVAL_MS = 1000L;

    private LocationManager locationManager;
    private Location lastLocation;

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        context.startService(new Intent(context, TrackingService.class));
        TSLocationManager.getInstance(context).getCurrentPosition(callback);
    }

    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(mode);
        // The mode is read only in onCreate, so a running service must be destroyed and created
        // again for the new mode to apply.
        stop(context);
        start(context, callback);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (TSConfig.getInstance(this).getTrackingMode() != 1) {
            return;
        }
        String provider = TSLocationManager.getInstance(this).getCurrentLocationProvider();
        if (provider == null) {
            TSLog.logger.warn(TSLog.warn("No location provider is enabled"));
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A minimum distance of 0 delivers each fix at the 1000 ms interval whether or not the
            // device moved. The callbacks run on the main thread.
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            // Clearing the manager keeps onDestroy from removing updates that were never
            // registered.
            locationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        TSConfig config = TSConfig.getInstance(this);
        // The first fix only sets lastLocation. For example, fixes 10 m and then 15 m apart raise
        // the odometer by 25 m over three updates.
        if (lastLocation != null) {
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;
        EventBus.getDefault().post(new TSLocation(this, location, ActivityRecognitionService.getMostProbableActivity(),
                location.getProvider()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
