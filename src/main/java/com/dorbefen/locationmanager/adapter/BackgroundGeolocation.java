/*
 * Gives an app one control object per application context. Flags go to TSConfig, geofences to
 * GeofenceDAO, and the log table is cleared directly. sync reads every row of LocationSqliteStore,
 * posts them as one JSON body on the shared pool, and deletes them only after a 2xx answer. All
 * methods but sync work on the caller's thread, and those with a callback call it there.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationSqliteStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point: tracking state, geofences, the log and location sync.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool shared through getThreadPool; sync runs its request here, so its callback fires
     * on a pool thread, not the caller's.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Used for both the connect and the read timeout, so one post can wait up to 10 s to connect
     * and 10 s more for the answer.
     */
    private static final int TIMEOUT_MS = 10000;

    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Holds the application context rather than the one passed in; a different application context
     * replaces the instance.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        // Creates the DatabaseHelper for this context, so DatabaseHelper.current() is set from now
        // on.
        DatabaseHelper.getInstance(appContext);
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Clears the enabled flag before stopping the service, then reports success with no check of
     * how the stop went.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /**
     * Only stores the flag; the callback always gets success.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void destroyLog(TSCallback callback) {
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, null, null);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    /**
     * Each create replaces a stored geofence with the same identifier, so duplicates in the list
     * leave the last one; success comes after all are stored.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            dao.create(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy is true only when a row was deleted, so an unknown identifier fails.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /** Removes the given geofences; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the table and the loop then does nothing; in a non-empty list,
        // unknown identifiers are skipped without failing.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    /**
     * Posts the stored locations, with the config's params, to the config's url; on a 2xx answer
     * they are deleted from the store.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                // A config without a url fails before the store is read, so nothing is deleted.
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync with");
                    return;
                }
                LocationSqliteStore store = LocationSqliteStore.getInstance(context);
                List<LocationModel> records = store.all();
                // Nothing stored: success with an empty list and no request.
                if (records.isEmpty()) {
                    callback.onSuccess(new ArrayList<LocationModel>());
                    return;
                }
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.getJson());
                    }
                    // Params are copied to the top level beside the array: params {"user":"a"}
                    // give {"location":[...],"user":"a"}, and a param named location would replace
                    // the array.
                    JSONObject body = new JSONObject().put("location", locations);
                    JSONObject params = config.getParams();
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
                    int status = post(url, "application/json; charset=utf-8", body.toString());
                    if (status >= 200 && status < 300) {
                        // Deletes by row id only the records that were posted, so locations stored
                        // while the request ran stay for the next sync.
                        store.delete(records);
                        callback.onSuccess(records);
                    } else {
                        TSLog.logger.warn(TSLog.warn("Sync failed: HTTP " + status));
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: " + e));
                    callback.onFailure(String.valueOf(e));
                }
            }
        });
    }

    /** Posts the body to the URL and returns the HTTP status. */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Answers of 400 and up come on the error stream, which may be null; the body is only
            // closed, never read, as only the status is returned.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return status;
        } finally {
            // Runs even when writing or reading fails, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
