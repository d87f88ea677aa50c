package com.dorbefen.locationmanager.settings;

/**
 * One known setting of the SettingsStore: its value type (0 String, 1 Integer, 2 Float, 3 Boolean,
 * 4 Long, 5 JSONObject, 6 JSONArray), preference key, default, optional setter and minimum.
 */
public class Setting {
    public int type;
    public String key;
    public Object defaultValue;
    public String setter;
    public boolean readOnly;
    public boolean persistent;
    public Object minimum;
}
