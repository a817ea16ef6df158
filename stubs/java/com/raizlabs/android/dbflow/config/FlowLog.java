package com.raizlabs.android.dbflow.config;

/**
 * Stand-in for DBFlow 2.2's FlowLog. The stand-in writes no log, so the level changes nothing.
 */
public class FlowLog {

    public enum Level { V }

    public static void setMinimumLoggingLevel(Level level) {
    }
}
