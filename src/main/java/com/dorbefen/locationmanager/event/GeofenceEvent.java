package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * A geofence transition; its location carries the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;
    private final String action;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            action = "ENTER";
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            action = "EXIT";
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            action = "DWELL";
        } else {
            action = "UNKNOWN";
        }
        this.geofence = geofence;
        this.location = location;
        location.setGeofence(geofence.getIdentifier(), action, geofence.getExtras());
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public String getAction() {
        return action;
    }

    public TSLocation getLocation() {
        return location;
    }
}
