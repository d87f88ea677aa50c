// Stand-in for the location services wrapper's GeofencingEvent, written for this project:
// it reads a geofence transition from the broadcast that the device's location services would send.
package com.dorbefen.xms.g.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.dorbefen.xms.g.location.TRANSITION";
    public static final String EXTRA_IDENTIFIERS = "com.dorbefen.xms.g.location.IDENTIFIERS";
    public static final String EXTRA_LOCATION = "com.dorbefen.xms.g.location.LOCATION";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(int transition, String[] identifiers, Location location) {
        this.transition = transition;
        for (String identifier : identifiers) {
            geofences.add(new Geofence(identifier));
        }
        this.location = location;
    }

    /** Returns null when the intent carries no geofencing transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        String[] identifiers = intent.getStringArrayExtra(EXTRA_IDENTIFIERS);
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                identifiers != null ? identifiers : new String[0], location);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
