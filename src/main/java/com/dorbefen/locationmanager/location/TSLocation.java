/*
 * Wraps a platform Location with a random uuid, the detected activity, the provider and the
 * tracker's moving flag and odometer, read from TSConfig at construction. toJson gives the stored
 * and posted form, and setGeofence adds a geofence object for transition locations.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.xms.g.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A recorded location with the tracker's state when it was taken.
 */
public class TSLocation {
    /**
     * New for each instance, so two TSLocations of the same fix get different uuids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    private final boolean isMoving;
    private final float odometer;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // isMoving and odometer are copied now; later config changes don't alter this location.
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // The provider comes from the fix itself.
        this(context, location, activity, location.getProvider());
    }

    public String getUUID() {
        return uuid;
    }

    public Location getLocation() {
        return location;
    }

    /** Marks this location as the one of a geofence transition. */
    public void setGeofence(String identifier, int transition, JSONObject extras) {
        try {
            geofence = new JSONObject().put("identifier", identifier).put("transition", transition).put("extras", extras);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJson() throws JSONException {
        // A new formatter per call, so concurrent calls share none. Example: a time of 0 ms
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("speed", location.getSpeed());
        coords.put("heading", location.getBearing());
        coords.put("altitude", location.getAltitude());

        JSONObject extras = new JSONObject();
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // Bundle values are converted with JSONObject.wrap; a null bundle gives an empty
            // extras object.
            for (String key : bundle.keySet()) {
                extras.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", format.format(new Date(location.getTime())));
        json.put("is_moving", isMoving);
        json.put("odometer", odometer);
        json.put("coords", coords);
        // activity, provider and geofence appear only when set; the other keys are always present.
        if (activity != null) {
            json.put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()));
        }
        if (provider != null) {
            json.put("provider", provider);
        }
        json.put("extras", extras);
        if (geofence != null) {
            json.put("geofence", geofence);
        }
        return json;
    }

    @Override
    public String toString() {
        // If toJson fails, the uuid alone stands for the location.
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return uuid;
        }
    }
}
