/*
 * Persists geofences as JSON rows keyed by identifier in the shared database. Writes serialise a
 * TSGeofence with toJson, and find rebuilds one through fromJson, so the Builder's checks run
 * again on every read. The DAO is rebuilt whenever DatabaseHelper hands out a new helper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored geofences, by identifier.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final DatabaseHelper helper;

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // Compared by identity, so a new helper from another application context gives a new DAO.
        if (instance == null || instance.helper != helper) {
            instance = new GeofenceDAO(helper);
        }
        return instance;
    }

    /** The stored geofence, or null when none has the identifier. */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_GEOFENCES, new String[]{"data"},
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return TSGeofence.fromJson(new JSONObject(cursor.getString(0)));
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error("Unreadable geofence " + identifier), e);
            return null;
        }
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("data", geofence.toJson().toString());
        // With identifier as primary key, CONFLICT_REPLACE makes adding "home" twice keep one row
        // holding the second geofence's data.
        helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes one geofence; false when none had the identifier. */
    public boolean destroy(String identifier) {
        // delete returns the count of removed rows; 0 means no such identifier.
        return helper.getWritableDatabase().delete(DatabaseHelper.TABLE_GEOFENCES, "identifier = ?",
                new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_GEOFENCES, null, null);
    }
}
