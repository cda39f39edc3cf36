package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the second ad network's entry point (the ad service can't be had here): it never
 * starts an ads process, so the app always runs in its own.
 */
public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
