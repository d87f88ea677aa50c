package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location: its row id and its JSON.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
