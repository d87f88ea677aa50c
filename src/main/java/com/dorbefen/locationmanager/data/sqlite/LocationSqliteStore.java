/*
 * Queue of locations waiting for sync in the shared locations table. persist adds one row per
 * TSLocation, all reads the queue in insertion order, and delete removes exactly the rows that
 * were read, by id. The store is rebuilt when DatabaseHelper gives a new helper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored locations that wait for sync.
 */
public class LocationSqliteStore {
    private static LocationSqliteStore instance;

    private final DatabaseHelper helper;

    private LocationSqliteStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized LocationSqliteStore getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        if (instance == null || instance.helper != helper) {
            instance = new LocationSqliteStore(helper);
        }
        return instance;
    }

    /**
     * Saves the location's uuid and its JSON; false when toJson fails or insert returns -1, its
     * failure value.
     */
    public boolean persist(TSLocation location) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", location.getUUID());
            values.put("data", location.toJson().toString());
            return helper.getWritableDatabase().insert(DatabaseHelper.TABLE_LOCATIONS, null, values) != -1;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ascending id is insertion order, as ids autoincrement.
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_LOCATIONS,
                new String[]{"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location " + cursor.getLong(0)), e);
                }
            }
        }
        return records;
    }

    public void delete(List<LocationModel> records) {
        // One delete per record, each by id; an id no longer present deletes nothing.
        for (LocationModel record : records) {
            helper.getWritableDatabase().delete(DatabaseHelper.TABLE_LOCATIONS, "id = ?",
                    new String[]{String.valueOf(record.getId())});
        }
    }
}
