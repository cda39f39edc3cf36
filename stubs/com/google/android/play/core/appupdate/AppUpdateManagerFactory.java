package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for the app store library's factory (the store can't be had here).
 */
public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
