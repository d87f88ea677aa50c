/*
 * Holds the tracker's settings and state as one JSON object in memory, backed by a single
 * SharedPreferences string. The constructor lays stored values over built-in defaults. Every
 * setter and updateWithJSONObject change the object and rewrite the whole string, while getters
 * read it with fallbacks. Reads and writes lock the instance, and getInstance gives every caller
 * the one instance of the application context.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The tracker's configuration and state, kept as one JSON object in SharedPreferences.
 */
public class TSConfig {
    /**
     * The whole configuration lives under this one key as a JSON string in this preferences file.
     */
    private static final String PREFS_NAME = "TSLocationManager";
    private static final String PREFS_KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The live configuration all getters read; changed only under the instance lock or in the
     * constructor.
     */
    private final JSONObject data;

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults first, so keys absent from the stored string keep their default values.
        data = defaults();
        String stored = prefs.getString(PREFS_KEY, null);
        if (stored != null) {
            try {
                merge(new JSONObject(stored));
            } catch (JSONException e) {
                // An unreadable string leaves the defaults in force; it stays in preferences until
                // the next write replaces it.
                TSLog.logger.error(TSLog.error("Unreadable config: " + e.getMessage()));
            }
        }
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    private static JSONObject defaults() {
        try {
            return new JSONObject()
                    .put("enabled", false)
                    .put("trackingMode", 1)
                    .put("isMoving", false)
                    .put("odometer", 0)
                    .put("schedulerEnabled", false)
                    .put("debug", false)
                    .put("persist", true)
                    .put("maxDaysToPersist", -1)
                    .put("maxRecordsToPersist", -1)
                    .put("autoSync", true)
                    .put("url", "")
                    .put("params", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shallow: each top-level key replaces the current value, so a params object given here
     * replaces the whole stored params rather than adding to it.
     */
    private void merge(JSONObject config) throws JSONException {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            data.put(key, config.get(key));
        }
    }

    /**
     * JSONObject rejects NaN or infinite numbers, so setOdometer(Float.NaN) throws
     * IllegalArgumentException and stores nothing. apply() writes the file in the background while
     * the new value is readable at once.
     */
    private synchronized void set(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString(PREFS_KEY, data.toString()).apply();
    }

    /** Applies the given keys over the current configuration and stores it. */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            merge(config);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString(PREFS_KEY, data.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return data.optBoolean("enabled");
    }

    /**
     * Setters take no lock themselves; set holds it for both the change and the write.
     */
    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized int getTrackingMode() {
        return data.optInt("trackingMode");
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public synchronized boolean getIsMoving() {
        return data.optBoolean("isMoving");
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized float getOdometer() {
        // setOdometer stores a double, which is narrowed back to float here; a missing value reads
        // as 0.
        return (float) data.optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", (double) odometer);
    }

    public synchronized boolean getSchedulerEnabled() {
        return data.optBoolean("schedulerEnabled");
    }

    public void setSchedulerEnabled(boolean enabled) {
        set("schedulerEnabled", enabled);
    }

    public synchronized boolean getDebug() {
        return data.optBoolean("debug");
    }

    public synchronized boolean getPersist() {
        return data.optBoolean("persist", true);
    }

    public synchronized int getMaxDaysToPersist() {
        return data.optInt("maxDaysToPersist", -1);
    }

    public synchronized int getMaxRecordsToPersist() {
        return data.optInt("maxRecordsToPersist", -1);
    }

    public synchronized boolean getAutoSync() {
        return data.optBoolean("autoSync", true);
    }

    public synchronized String getUrl() {
        return data.optString("url", "");
    }

    public synchronized JSONObject getParams() {
        // Never null: a missing or non-object params value yields an empty object.
        JSONObject params = data.optJSONObject("params");
        return params != null ? params : new JSONObject();
    }

    /** Whether the location is to be stored: not when persisting is off. */
    public boolean shouldPersist(TSLocation location) {
        // Depends only on the persist flag; the location isn't consulted.
        return getPersist();
    }
}
