/*
 * Sends formatted messages to the Android log under one fixed tag; the two verbose levels are
 * dropped unless their FeatureFlags switch is on.
 */
package org.prirerel.smartmapsoffline.util;

import android.util.Log;

public class AppLog {
    public static void info(String msg, Object... vals) {
        // String.format runs before Log.i, so a pattern that does not match its arguments throws
        // here instead of logging.
        Log.i("SmartMapsOffline", String.format(msg, vals));
    }

    public static void warning(Throwable t, String msg, Object... vals) {
        Log.w("SmartMapsOffline", String.format(msg, vals), t);
    }
    /**
     * This only logs when FeatureFlags.verboseLogging is set.
     */
    public static void verbose(String msg, Object... vals) {
        if(FeatureFlags.verboseLogging){
            Log.v("SmartMapsOffline", String.format(msg, vals));
        }
    }

    /**
     * This only logs when FeatureFlags.debugLogging is set.
     */
    public static void verboseDebug(String msg, Object... vals) {
        if(FeatureFlags.debugLogging){
            Log.v("SmartMapsOffline", String.format(msg, vals));
        }
    }

    public static void warn(String msg, Object... vals) {
        Log.w("SmartMapsOffline", String.format(msg, vals));
    }
}
