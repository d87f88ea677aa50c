package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the CPU awake with a partial wake lock while a background task runs.
 */
public class BackgroundTaskManager {
    private static final long TIMEOUT_MS = 60000L;
    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private int lastId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /** Acquires a wake lock with a timeout and returns the task's id. */
    public synchronized int startBackgroundTask(Context context) {
        int id = ++lastId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + id);
        wakeLock.acquire(TIMEOUT_MS);
        wakeLocks.put(id, wakeLock);
        return id;
    }

    /** Releases the task's wake lock; an unknown or stopped task is ignored. */
    public synchronized void stopBackgroundTask(Context context, int id) {
        PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
