/*
 * Pairs a platform geofencing event with the stored geofence and the location at the transition.
 * The constructor reads the transition from the event and writes identifier, transition and extras
 * into the location.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * A geofence transition; its location carries the geofence's identifier, the transition and the extras.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final int transition;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.transition = event.getGeofenceTransition();
        this.location = location;
        // The caller's TSLocation is changed in place, so its toJson then carries a geofence
        // object.
        location.setGeofence(geofence.getIdentifier(), transition, geofence.getExtras());
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public int getTransition() {
        return transition;
    }

    public TSLocation getLocation() {
        return location;
    }
}
