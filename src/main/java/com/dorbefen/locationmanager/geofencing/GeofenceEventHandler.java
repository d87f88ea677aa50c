/*
 * Turns one geofencing event into location and geofence events, then ends a background task. The
 * constructor does all the work at once: it picks a debug sound and label from the transition
 * type, logs the triggering geofence ids, and adds odometer, motion and battery values to the
 * triggering location's extras. It posts that location on the default EventBus. For each triggered
 * geofence found in GeofenceDAO, it persists a location and posts a GeofenceEvent. Every exit path
 * ends in stopTaskDelayed, which stops the background task from the main looper after one second.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationSqliteStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.persistence.PersistenceGate;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a GeofencingEvent: logs it, emits its triggering location and a GeofenceEvent
 * for each known triggered geofence.
 */
public class GeofenceEventHandler {

    /**
     * Public and not final, so other code can replace this prefix of the stop message in
     * stopTaskDelayed.
     */
    public static String logTag = Application.decodeString("");

    private final Context context;
    private final int backgroundTaskId;

    /**
     * Construction is the call that handles the event. taskId is kept so the delayed stop can end
     * the same background task.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        backgroundTaskId = taskId;
        this.context = context;
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Posting to the main looper runs the stop on the main thread whatever thread called this.
     * Each call schedules its own stop, so several calls give several stops.
     */
    private void stopTaskDelayed(long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, backgroundTaskId);
            }
        }, millis);
    }

    private void attachDeviceExtras(Location location) {
        // Adds config and device state values to the location's extras.
        Bundle extras = location.getExtras();

        TSConfig config = TSConfig.getInstance(context);

        // A location may carry no extras. The new bundle is only kept because setExtras attaches
        // it below.
        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.decodeString(""), Application.decodeString(""));

        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Registering a null receiver just returns the current sticky intent; nothing stays
        // registered. The intent is null when none is available, and then no battery values are
        // added.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (stickyIntent != null) {
            // The cast makes this a float division, so level 45 over scale 100 gives 0.45 rather
            // than integer 0. If both extras are missing, -1 over -1 gives 1.0.
            float batteryLevel = (float) stickyIntent.getIntExtra(Application.decodeString(""), -1) / stickyIntent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), batteryLevel);
            int batteryStatus = stickyIntent.getIntExtra(Application.decodeString(""), -1);
            // A full battery counts as charging, as well as the charging status itself.
            boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decodeString(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // If the config rejects this location, it is neither stored nor synced, but the task still
        // ends.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // An event subscriber takes priority over the SQLite store. When the gate is not ready,
        // the location is only warned about and dropped, and the code falls through to the stop at
        // the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // A PersistEvent subscriber handles persistence.
            if (PersistenceGate.getInstance().isReady(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            // Let the LocationSqliteStore persist me.
            LocationSqliteStore sqlite = LocationSqliteStore.getInstance(context);
            // On a failed insert there is no sync, only the stop.
            if (!sqlite.persist(tsLocation)) {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
                stopTaskDelayed(1000);
                return;
            } else {
                // Auto-sync the new record.
                if (config.getAutoSync()) {
                    // With auto-sync on, the task ends from the sync callback on either outcome.
                    // The return keeps the immediate stop below from also running.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000);
                        }
                        @Override public void onFailure(String s) {
                            stopTaskDelayed(1000);
                        }
                    });
                    return;
                }
            }
        }
        stopTaskDelayed(1000);
    }


    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String eventName = Application.decodeString("");
        String soundName;

        // Pick the debug sound and the logged name for the transition type.
        int transition = geofencingEvent.getGeofenceTransition();
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            soundName = Application.decodeString("");
            eventName = Application.decodeString("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            soundName = Application.decodeString("");
            eventName = Application.decodeString("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            soundName = Application.decodeString("");
            eventName = Application.decodeString("");
        } else {
            // Any other transition plays the empty sound name, and eventName keeps its first
            // value.
            soundName = "";
        }

        TSMediaPlayer.getInstance().debug(context, soundName);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + eventName));
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();
        // attachDeviceExtras has set a bundle on the location, so extras below is not null.
        attachDeviceExtras(location);

        TSConfig config    = TSConfig.getInstance(context);
        GeofenceDAO dao    = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Bundle extras      = location.getExtras();
        extras.putBoolean(Application.decodeString(""), config.getIsMoving());
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Emit the triggering location.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        // Iterate geofences triggered in this instance.
        TSGeofence tsGeofence;
        // Tracks whether any persistLocation call ran. Every path in persistLocation schedules the
        // stop, so the fallback below is needed only when none ran.
        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // Look up each triggered geofence, persist its location and emit a GeofenceEvent.
            if (config.getMaxRecordsToPersist() != 0) {
                tsGeofence = dao.find(geofence.getRequestId());
                // Ids that are missing from the DAO are logged and skipped, and they send no
                // GeofenceEvent.
                if (tsGeofence == null) {
                    TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                    continue;
                }
                TSLocation loc = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                GeofenceEvent tsGeofenceEvent = new GeofenceEvent(geofencingEvent, tsGeofence, loc);

                persistLocation(tsGeofenceEvent.getLocation());
                // This is set even when persistLocation decides not to store the location, because
                // it still schedules the stop.
                persisted = true;

                // The GeofenceEvent is posted after the persistence call, so a PersistEvent for
                // the location is posted before the geofence event.
                EventBus.getDefault().post(tsGeofenceEvent);
            }
        }
        // persistLocation stops the background task; stop it here when no location reached it.
        if (!persisted) {
            stopTaskDelayed(1000);
        }
    }
}
