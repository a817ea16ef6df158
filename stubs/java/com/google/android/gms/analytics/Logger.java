package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4's Logger: the stand-in logs nothing.
 */
public class Logger {

    public void setLogLevel(int level) {
    }
}
