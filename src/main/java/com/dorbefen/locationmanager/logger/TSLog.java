/*
 * Routes the library's log messages. Each Logger call writes to android.util.Log under one tag,
 * then record stores the entry in the log table if a DatabaseHelper is current and the level
 * passes the threshold. The static helpers error, warn, header and boxRow only build decorated
 * strings that callers hand to the Logger. setMaxHistory trims old rows, and uploadLog reads the
 * table on the thread pool, posts it as plain text and reports the outcome to a callback. logLevel
 * is shared by every thread and is volatile, so a change made through setLogLevel is seen by the
 * next record call.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.IOException;

/**
 * The library's log: each entry goes to android.util.Log and, at or under the log level, to the
 * log table once a context has opened the database.
 */
public class TSLog {
    /**
     * Levels grow with verbosity. record stores an entry only when its level is at most logLevel,
     * so OFF (0) stores nothing, since every Logger call uses level 1 or higher.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "TSLocationManager";
    private static final String LINE = "════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Starts at VERBOSE, so every level is stored until setLogLevel lowers it.
     */
    private static volatile int logLevel = LOG_LEVEL_VERBOSE;

    public static class Logger {
        public void debug(String message) {
            Log.d(TAG, message);
            record(LOG_LEVEL_DEBUG, "DEBUG", message);
        }

        public void info(String message) {
            Log.i(TAG, message);
            record(LOG_LEVEL_INFO, "INFO", message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
            record(LOG_LEVEL_WARNING, "WARN", message);
        }

        public void error(String message) {
            Log.e(TAG, message);
            record(LOG_LEVEL_ERROR, "ERROR", message);
        }

        public void error(String message, Throwable error) {
            Log.e(TAG, message, error);
            // The stored text appends the throwable's toString, so the table keeps the exception
            // class and message but not the stack trace that Log.e receives.
            record(LOG_LEVEL_ERROR, "ERROR", message + " " + error);
        }
    }

    private static void record(int level, String name, String message) {
        DatabaseHelper helper = DatabaseHelper.current();
        // Before a DatabaseHelper exists, entries go only to android.util.Log. Example: with
        // logLevel 2 (WARNING), info (3) returns here, while warn (2) and error (1) are stored.
        if (helper == null || level > logLevel) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", name);
        values.put("message", message);
        try {
            helper.getWritableDatabase().insert(DatabaseHelper.TABLE_LOG, null, values);
        } catch (RuntimeException e) {
            // A failed insert is reported to android.util.Log directly, not through the Logger, so
            // it cannot recurse into record.
            Log.e(TAG, "Log entry not stored", e);
        }
    }

    /** Marks a message as an error. */
    public static String error(String message) {
        return "‼️ " + message;
    }

    /** Marks a message as a warning. */
    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /** The top of a box, with its title. */
    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    /** One row of a box. */
    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Deletes log entries older than the given number of days. */
    public static void setMaxHistory(int days) {
        DatabaseHelper helper = DatabaseHelper.current();
        if (helper != null) {
            // Days times 86400000 ms per day, in long arithmetic because of the L suffix. For
            // example, days 7 gives a cutoff of now minus 604800000, and days 0 deletes every
            // entry older than now.
            long oldest = System.currentTimeMillis() - days * 86400000L;
            helper.getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, "timestamp < ?",
                    new String[]{String.valueOf(oldest)});
        }
    }

    /** Posts the log entries that the query selects, one per line, to the URL. */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // Only the order-by of query is used and no selection is passed, so every row of
                // the log table is read.
                try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(DatabaseHelper.TABLE_LOG,
                        new String[]{"timestamp", "level", "message"}, null, null, null, null, query.getOrderBy())) {
                    while (cursor.moveToNext()) {
                        // Each line is "timestamp level message", for example "1234 INFO
                        // marker-line".
                        body.append(cursor.getLong(0)).append(' ').append(cursor.getString(1)).append(' ')
                                .append(cursor.getString(2)).append('\n');
                    }
                }
                try {
                    int status = BackgroundGeolocation.post(url, "text/plain; charset=utf-8", body.toString());
                    // Only a 2xx status counts as success; any other status is reported as "HTTP
                    // <status>", for example "HTTP 500".
                    if (status >= 200 && status < 300) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // Either exception from post becomes the failure text through its toString, so
                    // a post that throws still reaches the callback.
                    callback.onFailure(String.valueOf(e));
                }
            }
        });
    }
}
