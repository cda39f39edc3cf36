/*
 * Static getters and setters over three SharedPreferences files: alarm_prefs for the alarm
 * settings, app_prefs for app-wide display and update values, and sleep_alarm_prefs for a single
 * duration. Every call opens its file by name in private mode, so no state is kept in this class
 * between calls. Each setter writes one key with apply(), which updates the in-memory values at
 * once and saves to disk in the background. Getters fall back to fixed defaults for keys never
 * written, so a fresh install reads an enabled alarm at 08:00 on every day.
 */
package com.eltevio.radio.mobile.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class AlarmPreferences {

    /**
     * An index passed to isDayEnabled or setDayEnabled picks the key at that list position, so
     * valid indices run from 0 to 6 and any other throws IndexOutOfBoundsException.
     */
    private static final List<String> DAY_KEYS = new ArrayList<>(7);

    static {
        DAY_KEYS.add("alarm_mon_enabled");
        DAY_KEYS.add("alarm_tue_enabled");
        DAY_KEYS.add("alarm_thu_enabled");
        DAY_KEYS.add("alarm_wen_enabled");
        DAY_KEYS.add("alarm_fri_enabled");
        DAY_KEYS.add("alarm_sat_enabled");
        DAY_KEYS.add("alarm_sun_enabled");
    }

    public static int getAlarmHour(Context context) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Hour 8 with the minute default of 0 gives an alarm at 08:00 until the user stores a
        // time.
        return p.getInt("alarm_hour", 8);
    }

    public static int getAlarmMinute(Context context) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        return p.getInt("alarm_minute", 0);
    }

    public static int getAlarmRadioNumber(Context context) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // 0 is returned until a radio number has been stored.
        return p.getInt("alarm_radio_number", 0);
    }

    public static int getAlarmVolume(Context context) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        return p.getInt("alarm_volume", 10);
    }

    public static Boolean getDisplayOnlyFavorite(Context context) {
        SharedPreferences p = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The stored primitive is returned boxed, false when the key is absent.
        return p.getBoolean("app_display_only_favorite", false);
    }

    public static long getLastUpdateDate(Context context) {
        SharedPreferences p = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returns 0 until setLastUpdateDate has been called.
        return p.getLong("app_last_update_date", 0);
    }

    public static int getSleepDuration(Context context) {
        SharedPreferences p = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE);
        // Returns -1 until a duration has been stored.
        return p.getInt("sleep_alarm_duration", -1);
    }

    public static boolean isAlarmEnabled(Context context) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // The alarm reads as enabled until setAlarmEnabled stores false.
        return p.getBoolean("alarm_enabled", true);
    }

    public static boolean isDayEnabled(Context context, int index) {
        SharedPreferences p = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Days default to enabled, so an untouched week repeats on all seven days.
        return p.getBoolean(DAY_KEYS.get(index), true);
    }

    public static void setAlarmEnabled(Context context, boolean value) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putBoolean("alarm_enabled", value);
        e.apply();
    }

    public static void setDayEnabled(Context context, boolean value, int index) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putBoolean(DAY_KEYS.get(index), value);
        e.apply();
    }

    public static void setAlarmHour(Context context, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putInt("alarm_hour", value);
        e.apply();
    }

    public static void setAlarmMinute(Context context, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putInt("alarm_minute", value);
        e.apply();
    }

    public static void setAlarmRadioNumber(Context context, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putInt("alarm_radio_number", value);
        e.apply();
    }

    public static void setAlarmVolume(Context context, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putInt("alarm_volume", value);
        e.apply();
    }

    public static void setDisplayOnlyFavorite(Context context, Boolean value) {
        SharedPreferences.Editor e = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        // value is unboxed here, so passing null throws a NullPointerException.
        e.putBoolean("app_display_only_favorite", value);
        e.apply();
    }

    public static void setLastUpdateDate(Context context, long value) {
        SharedPreferences.Editor e = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        e.putLong("app_last_update_date", value);
        e.apply();
    }

    public static void setSleepDuration(Context context, int value) {
        SharedPreferences.Editor e = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE).edit();
        e.putInt("sleep_alarm_duration", value);
        e.apply();
    }
}
