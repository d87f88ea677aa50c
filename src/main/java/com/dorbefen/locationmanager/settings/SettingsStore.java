/*
 * Holds a process-wide, static copy of the location settings, keeps it in step with
 * SharedPreferences, and checks at startup that the app is allowed to run. Each Setting in
 * definitions describes one value: its key, type code, default, optional minimum, optional setter
 * name and read-only and persistent flags. applyConfig and applyDefaults use reflection to run
 * each value through the named setter and store it in the static field whose name equals the key,
 * and they write the value to preferences through one batched editor. load decides between the
 * signature check and restoring defaults from static flags that verifyAppSignature, readMetaKey
 * and markInitialized set. The prefs field must hold a preferences instance before any of these
 * run.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public static final long SHORT_DELAY = 5L;
    public static final float MAX_ACCURACY = 100.0F;
    public static final long DEFAULT_TIMEOUT = 10000L;
    public static final int DEFAULT_BATTERY_LEVEL = 75;
    public static final boolean LOGGING_DEFAULT = false;
    public static final int MODE_NONE = 0;
    public static final boolean DEBUG_DEFAULT = false;
    public static final int MODE_ONE = 1;
    public static final int NOT_SET = -1;
    public static final boolean ENABLED = true;
    public static final boolean DISABLED_DEFAULT = false;
    public static final int RETRY_NONE = -1;
    public static final boolean INACTIVE_DEFAULT = false;
    public static final boolean ENABLED_DEFAULT = true;
    public static final boolean OFF_DEFAULT = false;
    public static final boolean UNSET_DEFAULT = false;
    public static final int UNDEFINED = -1;
    public static final boolean IDLE_DEFAULT = false;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int MAX_RETRY = 3;
    public static final int MODE_ZERO = 0;
    public static final long TICK_MS = 1000L;
    public static final long INTERVAL_MS = 10000L;
    public static final long MIN_TICK_MS = 1000L;
    public static final boolean SYNC_ENABLED = true;
    public static final boolean HIDDEN_DEFAULT = false;
    public static final long ZERO_MS = 0L;
    public static final int DEFAULT_PERCENT = 25;

    public static final String PREFS_NAME = Application.decryptString("");
    public static final String KEY_PREFIX = Application.decryptString("");
    public static final String ACCOUNT_TYPE = Application.decryptString("");
    public static final String SYNC_ADAPTER_AUTHORITY = Application.decryptString("");
    public static final String BASE_PATH = "";
    public static final String SUB_PATH = "";
    public static final String DEFAULT_HOST = Application.decryptString("");
    public static final String DEFAULT_URL = "";
    public static final String SUFFIX = "";
    public static final String ACCOUNT_TOKEN_TYPE = Application.decryptString("");
    private static final String TAG = Application.decryptString("");
    public static final String CHANNEL_ID = Application.decryptString("");
    public static final String SCHEME = "";
    public static final String ROOT_PATH = "";
    public static final String PRIMARY_KEY = Application.decryptString("");

    public static final Float DEFAULT_ACCURACY = 100.0F;
    public static final Float DEFAULT_MIN_DISTANCE = 10.0F;
    public static final Integer DEFAULT_HEARTBEAT = 60;
    public static final Float DEFAULT_SCALE = 1.0F;
    public static final Integer DEFAULT_MAX_HISTORY = 25;
    public static final Boolean DEFAULT_LOG_FLAG = false;
    public static final Integer DEFAULT_ZERO = 0;
    public static final Integer DEFAULT_INTERVAL = 60000;
    public static final Integer ZERO_VALUE = DEFAULT_ZERO;
    public static final String LOCAL_KEY = null;

    // All known settings and the keys applied by the last call to applyConfig.
    public static ArrayList<Setting> definitions = new ArrayList<>();
    /**
     * Rebuilt from scratch by each applyConfig call; a key is added before its value is read, so
     * it stays listed even when reading that key throws.
     */
    public static ArrayList<String> appliedKeys = new ArrayList<>();

    /**
     * Backing store for every read and write below; the whole-config paths each share one editor
     * per pass and call apply() once at the end.
     */
    private static SharedPreferences prefs;

    /**
     * Only setPaused changes this; isReadyToSync requires it to be false.
     */
    private static boolean paused = false;
    /**
     * Set by markInitialized once verifyAppSignature has obtained a digest; load reads it to
     * decide whether to restore defaults.
     */
    private static boolean initialized = false;
    private static boolean loaded = false;
    private static boolean secure = false;
    /**
     * Set by readMetaKey only when the manifest meta-data holds the expected key.
     */
    private static boolean checked = false;
    /**
     * Filled in by verifyAppSignature from isDebuggable; reportFailure uses it to swap in fixed
     * title and name text.
     */
    private static boolean debuggable = false;
    /**
     * Becomes true at the end of applyConfig and is read through getReady.
     */
    private static boolean ready = false;

    public static Long baseTime;
    public static Integer retryCount;
    public static ArrayList<Integer> activityTypes;
    public static Boolean shouldRetry;
    public static Integer priority;
    public static Long startTime;
    public static Boolean autoSync;
    public static Boolean limitEnabled;
    public static Integer retryDelay;
    public static Integer maxRecords;
    public static String packageLabel;
    public static String profile;
    public static Boolean debugEnabled;
    public static Integer sampleCount;
    public static Boolean batchSync;
    public static Integer batchSize;
    public static JSONObject stateJson;
    public static JSONObject cachedConfig;
    public static JSONObject extrasJson;
    public static String hostName;
    public static String serverUrl;
    public static String userAgent;
    public static String transportType;
    public static Integer threshold;
    public static Long lastSyncMs;
    public static Boolean syncOnStart;
    public static Boolean stopOnTerminate;
    public static Boolean startOnBoot;
    public static Integer maxDays;
    public static Boolean heartbeatEnabled;
    public static Boolean scheduleEnabled;
    public static Boolean notificationEnabled;
    public static Boolean persistEnabled;
    public static Boolean motionEnabled;
    public static Boolean geofenceEnabled;
    public static Integer mode;
    public static Boolean foregroundEnabled;
    public static Boolean started;
    public static Integer level;
    public static Boolean active;
    public static String appId;
    public static String accountName;
    public static String appVersion;
    public static Boolean connected;
    public static String deviceId;
    public static Float distance;
    public static String userId;
    public static Float distanceThreshold;
    public static String overrideId;
    public static Integer accuracy;
    public static String sessionId;
    public static Float speedThreshold;
    public static JSONArray geofences;
    public static Long locationInterval;
    public static String authToken;
    public static Long elapsedTime;
    public static Boolean trackingEnabled;
    public static Integer frequency;
    public static String accessToken;
    public static Long intervalMs;
    public static Integer delay;
    public static Boolean scalingDisabled;
    public static Float scaleMultiplier;
    public static Boolean allowIdentical;
    /**
     * One of three fields that start with a value, so TSLog can be configured from them even
     * before any config has been applied.
     */
    public static Boolean loggingEnabled = DEFAULT_LOG_FLAG;
    public static Integer logLevel = DEFAULT_LOG_LEVEL;
    public static Integer logMaxHistory = 3;

    /**
     * On API 26 (O) and above this writes true into the field before returning it, so later direct
     * reads of foregroundEnabled also see true. On older versions the stored Boolean is unboxed,
     * so it must already have been assigned.
     */
    private static boolean isForegroundEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundEnabled = true;
        }
        return foregroundEnabled;
    }

    private static boolean isSyncOnStart() {
        return syncOnStart;
    }

    private static long getLastSyncMs() {
        return lastSyncMs;
    }

    private static String getUserAgent() {
        // Turns an empty agent string into null, so callers only need to check for null.
        return !userAgent.isEmpty() ? userAgent : null;
    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static Integer getMode() {
        return mode;
    }

    private static String getProfile() {
        // Falls back to a fixed profile name when none has been assigned.
        return profile == null ? Application.decryptString("") : profile;
    }

    private static String getHostName() {
        return hostName;
    }

    private static Integer getThreshold() {
        return threshold;
    }

    private static boolean isActive() {
        return active;
    }

    private static String getServerUrl() {
        return !serverUrl.isEmpty() ? serverUrl : null;
    }

    private static Integer getFrequency() {
        return frequency;
    }

    private static long getLocationInterval() {
        return locationInterval;
    }

    // Only two values are accepted; anything else falls back to the default.
    private static String getTransportType() {
        // The comparison ignores case. The replacement is written back into the field, so the
        // warning is logged only once for a given bad value.
        if (!transportType.equalsIgnoreCase(Application.decryptString(""))
                && !transportType.equalsIgnoreCase(Application.decryptString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("") + transportType));
            transportType = Application.decryptString("");
        }
        return transportType;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static int getBatchSize() {
        return batchSize;
    }

    private static int getRetryDelay() {
        return retryDelay;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static String getUserId() {
        return userId;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer getLevel() {
        return level;
    }

    private static String getEffectiveUserId() {
        // An override id wins only when it is non-empty; otherwise the plain user id is returned.
        return !overrideId.isEmpty() ? overrideId : userId;
    }

    // Grows the distance threshold in steps of the rounded value, unless scaling is disabled.
    private static float getScaledDistance(float value) {
        // The step count is value/5 rounded to the nearest whole number. For example, with value
        // 12: 12/5 + 0.5 = 2.9, floor gives 2, and *5/5 leaves 2. With distanceThreshold 10 and
        // scaleMultiplier 0.5 the result is 10 + 10*0.5*2 = 20. Zero or negative input, or scaling
        // turned off, returns the plain threshold.
        if (!(value <= 0.0F) && !isScalingDisabled()) {
            float steps = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
            float factor = !(steps < 0.0F) ? steps : 0.0F;
            return distanceThreshold + distanceThreshold * scaleMultiplier * factor;
        }
        return distanceThreshold;
    }

    private static long getBaseTime() {
        return baseTime;
    }

    private static Boolean isApplied(String key) {
        // Reports whether the most recent applyConfig pass touched this key.
        return appliedKeys.contains(key);
    }

    // Setting types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
    private static Object readPreference(Setting setting) {
        // The default is cast to the boxed type that matches the type code, and the stored value
        // must match that code too. Either mismatch raises ClassCastException, which is caught at
        // the end and answered with the setting's default. Unknown type codes give null.
        try {
            switch (setting.type) {
                case 0:
                    return prefs.getString(setting.key,
                            setting.defaultValue != null ? setting.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(setting.key, (Integer) setting.defaultValue);
                case 2:
                    return prefs.getFloat(setting.key, (Float) setting.defaultValue);
                case 3:
                    return prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case 4:
                    return prefs.getLong(setting.key, (Long) setting.defaultValue);
                case 5:
                    try {
                        // The JSON types keep their value as a string, so defaultValue must be
                        // non-null here for toString. Text that does not parse is logged and
                        // replaced by an empty object.
                        return new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        // Same as the object case: text that does not parse becomes an empty
                        // array.
                        return new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("")
                    + setting.key
                    + Application.decryptString("")));
            return setting.defaultValue;
        }
    }

    // Passes the value through the setting's named setter, if it has one.
    private static Object applySetter(Object value, Setting setting) {
        // A null value is first replaced by the default. A setting with no setter name returns the
        // value unchanged and skips reflection.
        if (value == null) {
            value = setting.defaultValue;
        }
        String setterName = setting.setter;
        if (setterName == null) {
            return value;
        }
        try {
            Method method;
            // The lookup needs the exact parameter type. Float settings look for a primitive float
            // parameter (as setDistanceThreshold has), and the boxed Float is unboxed by invoke.
            // The other types look for boxed parameters. Types 3, 5 and 6 find no method, so they
            // return the default rather than the given value.
            switch (setting.type) {
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(setterName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(setterName, float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(setterName, Long.class);
                    break;
                default:
                    method = null;
                    break;
            }
            // invoke receives null as the target because every setter here is static. The setter's
            // return value becomes the result, so a void setter yields null.
            return method != null ? method.invoke(null, value) : setting.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // On any reflection failure null is returned, and assignField will then store null into
        // the field.
        return null;
    }

    // Reads the setting's value from the config, raising numbers below the setting's minimum.
    private static Object readJsonValue(JSONObject config, Setting setting) throws JSONException {
        // config.get throws JSONException when the key is absent; applyConfig checks has() first.
        // A JSON null equals null through JSONObject.NULL.equals, so an explicit null in the
        // config yields the default.
        Object value = config.get(setting.key);
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // Re-reads the value with the typed getter so that numbers or strings are coerced to
            // the setting's type. String, object and array settings keep the raw value.
            switch (setting.type) {
                case 1:
                    value = config.getInt(setting.key);
                    break;
                case 2:
                    value = (float) config.getDouble(setting.key);
                    break;
                case 3:
                    value = config.getBoolean(setting.key);
                    break;
                case 4:
                    value = config.getLong(setting.key);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("")
                    + setting.key + Application.decryptString("") + value
                    + Application.decryptString("")
                    + setting.defaultValue + Application.decryptString("")));
            // A value that cannot be coerced, such as text for an integer setting, is logged
            // together with the default, and the default is used.
            return setting.defaultValue;
        }
        if (setting.minimum == null) {
            return value;
        }
        boolean belowMinimum;
        // Only Integer, Float and Long settings are clamped. For example, an Integer minimum of 5
        // turns a configured 3 into 5 and logs a warning; a configured 8 passes through unchanged.
        switch (setting.type) {
            case 1:
                belowMinimum = (Integer) value < (Integer) setting.minimum;
                break;
            case 2:
                belowMinimum = (Float) value < (Float) setting.minimum;
                break;
            case 4:
                belowMinimum = (Long) value < (Long) setting.minimum;
                break;
            default:
                belowMinimum = false;
                break;
        }
        if (belowMinimum) {
            TSLog.logger.warn(TSLog.warn(Application.decryptString("")
                    + setting.key + Application.decryptString("") + value
                    + Application.decryptString("") + setting.minimum));
            value = setting.minimum;
        }
        return value;
    }

    /**
     * Like the other persisting setters below, this updates the static field first and then queues
     * an asynchronous preference write under a fixed key.
     */
    private static void setLastSyncMs(long value) {
        lastSyncMs = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decryptString(""), lastSyncMs);
        editor.apply();
    }

    private static void setActive(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        active = value;
        editor.putBoolean(Application.decryptString(""), value);
        editor.apply();
    }

    private static void setDistance(Float value) {
        distance = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decryptString(""), distance);
        editor.apply();
    }

    private static void setPriority(Integer priority) {
        SettingsStore.priority = priority;
    }

    /**
     * The raw value is cast to the boxed type that matches the setting's type code, so a
     * mismatched value throws ClassCastException. Object and array values are stored as their JSON
     * text, which readPreference parses back.
     */
    private static void writePreference(Object value, Setting setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case 0:
                editor.putString(setting.key, value != null ? value.toString() : null);
                break;
            case 1:
                editor.putInt(setting.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(setting.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(setting.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(setting.key, value.toString());
                break;
            default:
                break;
        }
    }

    private static void reportFailure(String title, String name) {
        // When the app is debuggable, fixed text replaces the caller's title and name in both the
        // log box and the event.
        if (debuggable) {
            title = Application.decryptString("");
            name = Application.decryptString("");
        }
        String message = new StringBuffer()
                .append(TSLog.header(title))
                .append(TSLog.boxRow(name))
                .toString();
        Log.i(Application.decryptString(""), message);

        // Listeners on the default EventBus get the same title and name that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, name));
    }

    private static void applyConfig(JSONObject config) {
        // Only settings that are not read-only and whose key appears in the config are applied;
        // every other field and stored preference keeps its value.
        appliedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < definitions.size(); i++) {
            Setting setting = definitions.get(i);
            if (!setting.readOnly && config.has(setting.key)) {
                try {
                    appliedKeys.add(setting.key);
                    // The clamped value goes through the setter before it is assigned to the
                    // field. The preference receives the clamped value, not the setter's result,
                    // so the two can differ when the setter transforms its input.
                    Object value = readJsonValue(config, setting);
                    assignField(applySetter(value, setting), setting);
                    writePreference(value, setting, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that log settings just taken from this config are the ones TSLog
        // uses.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());
        editor.apply();
        ready = true;
    }

    private static void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Delegates straight to verifyAppSignature.
     */
    private static boolean verify(Context context) {
        return verifyAppSignature(context);
    }

    private static String getAppVersion() {
        return appVersion;
    }

    // Maps an accuracy value to a location request priority.
    private static Integer toLocationPriority(Integer value) {
        int locationPriority;
        // For example, an input of 0 gives high accuracy, 100 gives low power and 3000 gives no
        // power. Any value not listed, such as 50, falls back to balanced power.
        if (value == -2 || value == -1 || value == 0) {
            locationPriority = LocationRequest.getPRIORITY_HIGH_ACCURACY();
        } else if (value == 10) {
            locationPriority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        } else if (value == 100) {
            locationPriority = LocationRequest.getPRIORITY_LOW_POWER();
        } else if (value == 1000 || value == 3000) {
            locationPriority = LocationRequest.getPRIORITY_NO_POWER();
        } else {
            locationPriority = LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        }
        return locationPriority;
    }

    private static void setDistanceThreshold(float value) {
        distanceThreshold = value;
    }

    /**
     * With secure set, only the signature check runs. Otherwise defaults are restored, but only
     * when the app is not debuggable and at least one of initialized, loaded or checked is still
     * false.
     */
    private static void load(Context context) {
        if (secure) {
            verifyAppSignature(context);
        } else if (!isDebuggable(context) && (!initialized || !loaded || !checked)) {
            applyDefaults();
        }
    }

    // Sets the static field whose name equals the setting's key.
    private static void assignField(Object value, Setting setting) {
        try {
            // Field names must equal setting keys exactly. A setting without a matching field is
            // logged and otherwise ignored.
            Field field = SettingsStore.class.getDeclaredField(setting.key);
            // Passing null as the target works only because these fields are static.
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decryptString("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setAccountName(String value) {
        accountName = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decryptString(""), accountName);
        editor.apply();
    }

    private static void setStarted(boolean value) {
        started = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decryptString(""), value);
        editor.apply();
    }

    private static boolean isAllowIdentical() {
        return allowIdentical;
    }

    private static String getAppId() {
        return appId;
    }

    private static Integer normalizePriority(Integer value) {
        if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
            return value;
        }
        return value;
    }

    private static String readMetaKey(Context context) {
        String apiKey = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // Reads one string entry from the <meta-data> block of the app's manifest.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA
            );

            apiKey = applicationInfo.metaData.getString(Application.decryptString(""));
            if (apiKey == null) {
                return null;
            }
            // Marked only when the key is present, which lets load tell that the manifest check
            // has found something.
            checked = true;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return apiKey;
    }

    private static void setPackageLabel(String value) {
        packageLabel = value;
    }

    private static void setConnected(boolean value) {
        connected = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decryptString(""), value);
        editor.apply();
    }

    private static boolean isReadyToSync() {
        // Unboxes debugEnabled, so that field must be assigned before this is called.
        return debugEnabled && !paused;
    }

    private static Float getDistance() {
        return distance;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    // Turns a separated list of activity names into DetectedActivity types.
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        // Characters matching the first pattern are removed, and the rest is split on the second
        // pattern. Each piece is then compared against five activity names, ignoring case.
        for (String name : Arrays.asList(value.replaceAll(Application.decryptString(""), "")
                .split(Application.decryptString("")))) {
            int activityType;
            if (name.equalsIgnoreCase(Application.decryptString(""))) {
                activityType = DetectedActivity.getIN_VEHICLE();
            } else if (name.equalsIgnoreCase(Application.decryptString(""))) {
                activityType = DetectedActivity.getON_BICYCLE();
            } else if (name.equalsIgnoreCase(Application.decryptString(""))) {
                activityType = DetectedActivity.getON_FOOT();
            } else if (name.equalsIgnoreCase(Application.decryptString(""))) {
                activityType = DetectedActivity.getRUNNING();
            } else {
                // Names that match none of the five are logged and skipped. Duplicates are kept,
                // and the output follows the input order.
                if (!name.equalsIgnoreCase(Application.decryptString(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decryptString("") + name));
                    continue;
                }
                activityType = DetectedActivity.getWALKING();
            }
            list.add(activityType);
        }
        return list;
    }

    // Checks the application flags against a flag constant read from ApplicationInfo.
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int mask;
            try {
                // The flag constant is looked up by name on ApplicationInfo through reflection.
                // Because the field is static, getInt ignores the object passed to it.
                Field field = ApplicationInfo.class.getDeclaredField(Application.decryptString(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                mask = field.getInt(field);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // Any bit shared between the app's flags and the constant counts as set; lookup
            // failures all report false.
            return (flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject getStateJson() {
        return stateJson;
    }

    private static boolean isBatchSync() {
        return batchSync;
    }

    public static boolean isAvailable(Context context) {
        return LicenseVerifier.isLicensed(context);
    }

    private static boolean isLimitEnabled() {
        // A record limit of 0 disables limiting even when limitEnabled is true.
        return limitEnabled && maxRecords != 0;
    }

    private static Integer getDelay() {
        return delay;
    }

    public static void initHelper(Context context) {
        LicenseVerifier.checkLicense(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getAccessToken() {
        return accessToken;
    }

    // Compares a digest of the package name with the key from the manifest meta-data.
    private static boolean verifyAppSignature(Context context) {
        // Recorded first so that every reportFailure call below already knows whether to mask its
        // text.
        debuggable = isDebuggable(context);
        String name = context.getPackageName();

        String metaKey = readMetaKey(context);
        // A missing manifest key fails before any digest is made, so initialized stays false.
        if (metaKey == null) {
            reportFailure(Application.decryptString(""), Application.decryptString(""));
            return false;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.decryptString(""));
        } catch (Exception e) {
            reportFailure(Application.decryptString(""), name);
            return false;
        }

        // Set once a digest algorithm is available, before the comparison. A later mismatch
        // therefore still leaves initialized true.
        markInitialized();

        try {
            // The digest covers the package name followed by two fixed strings, encoded with a
            // named charset.
            byte[] array = md.digest((name + Application.decryptString("") + Application.decryptString("")).getBytes(Application.decryptString("")));
            // The digest bytes are turned into a non-negative BigInteger. It is formatted with a
            // width of twice the digest length and compared with the manifest key, ignoring case.
            String retrKey = String.format(Application.decryptString("") + array.length * 2 + Application.decryptString(""), new BigInteger(1, array));
            if (retrKey.equalsIgnoreCase(metaKey)) {
                return true;
            }
        } catch (Exception e) {
            // Encoding or formatting errors are logged and fall through to the same failure report
            // as a mismatch.
            TSLog.logger.error(TSLog.error(Application.decryptString("")));
        }
        reportFailure(Application.decryptString(""), name);
        return false;
    }

    private static boolean isConnected() {
        return connected;
    }

    private static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static long getIntervalMs() {
        return intervalMs;
    }

    // Collects every stored setting into a JSON object.
    private static JSONObject toJson() {
        // Only keys that are actually stored are included, so settings never written are left out
        // instead of appearing as defaults.
        JSONObject json = new JSONObject();
        for (int i = 0; i < definitions.size(); i++) {
            Setting setting = definitions.get(i);
            if (prefs.contains(setting.key)) {
                Object value = readPreference(setting);
                if (setting.type == 2) {
                    // Floats go through their string form so the JSON shows the short decimal. For
                    // example, 0.1f becomes 0.1 rather than the widened 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decryptString("")
                            + setting.key + Application.decryptString("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getAccuracy() {
        return accuracy;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getMaxDays() {
        return maxDays;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static boolean isScalingDisabled() {
        return scalingDisabled;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getShouldRetry() {
        return shouldRetry;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static float getDistanceThreshold() {
        return distanceThreshold;
    }

    private static String getAccountName() {
        return accountName;
    }

    private static float getScaleMultiplier() {
        return scaleMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static String getPackageLabel() {
        return packageLabel;
    }

    private static boolean isStarted() {
        return started;
    }

    private static void reset() {}

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean getReady() {
        return ready;
    }

    private static long getElapsedTime() {
        return elapsedTime;
    }

    private static boolean isAccountNameDefault() {
        // Compares with a fixed account name, ignoring case; the field must be non-null.
        return accountName.equalsIgnoreCase(Application.decryptString(""));
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    private static void print() {
        // Prints the stored settings as JSON indented by two spaces, between a header and a
        // closing line. A JSON error is printed and the body is left out.
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.decryptString("")));
        try {
            buffer.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.decryptString(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    // Restores defaults for settings that are not stored or not kept across loads.
    private static void applyDefaults() {
        // Settings that are stored and marked persistent are left untouched here, so neither their
        // preference nor their field is changed by this pass.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < definitions.size(); i++) {
            Setting setting = definitions.get(i);
            if (!prefs.contains(setting.key) || !setting.persistent) {
                // Each default goes through the setter into the field, and the unchanged default
                // is written to preferences. Every write shares one editor and is applied once
                // after the loop.
                assignField(applySetter(setting.defaultValue, setting), setting);
                writePreference(setting.defaultValue, setting, editor);
            }
        }
        editor.apply();
    }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }
}
