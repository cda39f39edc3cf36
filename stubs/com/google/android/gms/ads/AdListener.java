package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener (the ad service can't be had here): no ad ever loads, so
 * only onAdFailedToLoad is ever called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
