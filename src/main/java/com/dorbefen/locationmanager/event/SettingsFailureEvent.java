package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings can't be verified.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String name;

    public SettingsFailureEvent(String title, String name) {
        this.title = title;
        this.name = name;
    }
}
