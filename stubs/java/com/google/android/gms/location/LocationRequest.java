package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest. The stand-in provider hands on every fix of
 * the device's providers, asking them for one each interval; priority and fastest interval change
 * nothing.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
