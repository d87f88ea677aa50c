/*
 * Immutable circular region, built only through Builder, whose build checks identifier,
 * coordinates and radius. toJson and fromJson use the same keys, so a geofence stored by
 * GeofenceDAO reads back through the same checks. extras is never null: the Builder starts with an
 * empty object and setExtras replaces null with one.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region to watch; made by its Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Copies the Builder's values, which build has already checked.
     */
    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * radius is widened to double for JSON; fromJson narrows it back.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", identifier);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("radius", (double) radius);
            json.put("notifyOnEntry", notifyOnEntry);
            json.put("notifyOnExit", notifyOnExit);
            json.put("notifyOnDwell", notifyOnDwell);
            json.put("loiteringDelay", loiteringDelay);
            json.put("extras", extras);
            return json;
        } catch (JSONException e) {
            // put rejects NaN or infinite numbers, which surface here as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing or mistyped required key throws JSONException; extras is optional. A complete
     * object that fails the Builder's checks throws TSGeofence.Exception.
     */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    /**
     * Shadows java.lang.Exception inside this class, so each throws Exception clause here means
     * this checked type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so build can tell an unset coordinate, null, from 0.0.
         */
        private Double latitude;
        private Double longitude;
        /**
         * Stays 0 unless set, and build rejects 0.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * Empty by default, so a geofence built without extras still has an object.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            // null becomes an empty object, so fromJson of a row without extras still works.
            this.extras = extras != null ? extras : new JSONObject();
            return this;
        }

        /** Throws when the identifier, latitude or longitude is missing or the radius isn't above 0. */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // Example: new Builder().setIdentifier("home").setLatitude(1).setLongitude(2).build()
            // throws "Geofence home needs a radius above 0".
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            return new TSGeofence(this);
        }
    }
}
