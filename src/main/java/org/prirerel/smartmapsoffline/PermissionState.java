/*
 * Both flags are final and set once in the constructor, so each instance is an unchanging
 * snapshot. PermissionUtils sets the location flag true when either coarse or fine access is
 * granted.
 */
package org.prirerel.smartmapsoffline;

/* Holds the current permission state. Offers getters only.
 */

public final class PermissionState {
    private final boolean storageGranted;
    private final boolean locationGranted;

    public PermissionState(boolean storageGranted, boolean locationGranted) {
        this.storageGranted = storageGranted;
        this.locationGranted = locationGranted;
    }

    public boolean getStorageGranted() {
        return storageGranted;
    }

    public boolean getLocationGranted() {
        return locationGranted;
    }
}
