package com.google.android.play.core.install.model;

/**
 * Stand-in for the app store library's update types (the store can't be had here).
 */
public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
