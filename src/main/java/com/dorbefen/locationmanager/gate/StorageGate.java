/*
 * Reports, through one shared instance, whether the current user's credential-protected storage is
 * unlocked.
 */
package com.dorbefen.locationmanager.gate;

import android.content.Context;
import android.os.UserManager;

/** Whether the device's credential-protected storage is unlocked. */
public class StorageGate {

    private static final StorageGate instance = new StorageGate();

    public static StorageGate getInstance() {
        return instance;
    }

    public boolean isOpen(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        // False after boot until the user first unlocks the device.
        return userManager.isUserUnlocked();
    }
}
