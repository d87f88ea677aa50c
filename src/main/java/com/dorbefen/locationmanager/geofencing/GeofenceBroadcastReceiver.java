/*
 * Turns a geofence broadcast into a GeofencingEvent and starts a background task, then hands both
 * to a new GeofenceEventHandler, which is not kept here.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * Receives geofence transitions and hands them to a GeofenceEventHandler under a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A broadcast that carries no event is logged and dropped before any task starts.
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("Broadcast without a geofencing event"));
            return;
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceEventHandler(context, event, taskId);
    }
}
