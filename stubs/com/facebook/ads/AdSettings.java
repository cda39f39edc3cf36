package com.facebook.ads;

/**
 * Stand-in for the second ad network's settings (the ad service can't be had here): the mode
 * changes nothing, as no ad ever loads.
 */
public class AdSettings {
    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
    }
}
