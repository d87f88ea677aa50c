package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Posted instead of storing a location when a subscriber persists locations itself.
 */
public class PersistEvent {
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
