package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4's Tracker: it sends nothing.
 */
public class Tracker {

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void setSessionTimeout(long seconds) {
    }
}
