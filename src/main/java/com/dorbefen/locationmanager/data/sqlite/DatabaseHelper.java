/*
 * Opens the single SQLite file shared by the location store, the geofence DAO and the log,
 * creating its three tables on first use. One helper exists per application context, and current()
 * gives the latest one to code without a context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's one database: stored locations, geofences and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";

    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int VERSION = 1;

    /**
     * Replaced whenever getInstance sees another application context; current() returns it.
     */
    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    /** The helper of the application's context; a new application context gets a new helper. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    /** The helper that a context last opened, or null before any. */
    public static synchronized DatabaseHelper current() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
