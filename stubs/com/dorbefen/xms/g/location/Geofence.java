// Stand-in for the location services wrapper's Geofence, written for this project:
// the real one comes from the device's Google or Huawei services and can't be had here.
package com.dorbefen.xms.g.location;

public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    public static int getGEOFENCE_TRANSITION_ENTER() {
        return 1;
    }

    public static int getGEOFENCE_TRANSITION_EXIT() {
        return 2;
    }

    public static int getGEOFENCE_TRANSITION_DWELL() {
        return 4;
    }

    public String getRequestId() {
        return requestId;
    }
}
