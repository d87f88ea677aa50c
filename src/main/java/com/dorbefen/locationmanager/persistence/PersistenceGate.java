package com.dorbefen.locationmanager.persistence;

import android.content.Context;
import android.os.UserManager;

/**
 * Tells whether persisted storage can be used: not before the user unlocks the device.
 */
public class PersistenceGate {
    private static final PersistenceGate instance = new PersistenceGate();

    public static PersistenceGate getInstance() {
        return instance;
    }

    public boolean isReady(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager == null || userManager.isUserUnlocked();
    }
}
