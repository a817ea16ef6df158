package org.prirerel.smartmapsoffline.util;

/**
 * Simple static class containing feature flags for the application.
 */
public class FeatureFlags {
    /**
     * Mutable statics. A change applies process-wide and is not persisted.
     */
    public static boolean verboseLogging = true;
    public static boolean debugLogging = true;
}
