/*
 * Takes each activity recognition intent and stores its most probable activity in a static field,
 * which other classes read through getMostProbableActivity. Reads and writes both lock the class
 * object.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorbefen.xms.g.location.ActivityRecognitionResult;
import com.dorbefen.xms.g.location.DetectedActivity;

/**
 * Receives activity recognition results and keeps the most probable activity.
 */
public class ActivityRecognitionService extends Service {
    private static DetectedActivity mostProbableActivity;

    /** The last most probable activity, or null before any result. */
    public static synchronized DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result != null) {
            synchronized (ActivityRecognitionService.class) {
                mostProbableActivity = result.getMostProbableActivity();
            }
        }
        // stopSelf(startId) stops the service only if no newer start has arrived. START_NOT_STICKY
        // keeps the system from restarting it with a null intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
