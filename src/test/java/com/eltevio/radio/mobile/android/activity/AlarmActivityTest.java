/*
 * Drives AlarmActivity through its pickers and checks both the scheduled alarm and the stored
 * settings. open seeds the application with two stations and builds a fresh activity into c. click
 * presses a view, runs the looper and returns the newest dialog. ok presses that dialog's positive
 * button. The first test sets a one-shot alarm at midnight and then reopens the screen to see the
 * saved values. The second test sets a daily repeat on chosen days, checks that cancel leaves the
 * stored alarm enabled, and checks that disabling it and saving removes the schedule.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    /**
     * JUnit creates a new test object for each test, so these fields are looked up fresh for every
     * test.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Holds the most recent screen; each call to open replaces it, so every helper acts on the
     * newest activity.
     */
    private ActivityController<AlarmActivity> c;

    private AlarmActivity open() {
        // Only the station names matter here. Item 0 shows "One" and item 1 shows "Two".
        app.setRadios(Arrays.asList(new Station(1, "One", "", "", 1, 0), new Station(2, "Two", "", "", 1, 1)));
        c = Robolectric.buildActivity(AlarmActivity.class).setup();
        return c.get();
    }

    private AlertDialog click(int id) {
        c.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // TimePickerDialog is a subclass of AlertDialog, so the same helper also returns the time
        // picker.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    @Test
    public void savesAOneShotAlarmPickedThroughTheDialogsAndShowsItNextTime() {
        open();
        shadowOf(click(R.id.radioSelector)).clickOnItem(1);
        TimePickerDialog time = (TimePickerDialog) click(R.id.timeSelector);
        // Hour 0 and minute 0 give midnight, which later formats as "00:00".
        time.updateTime(0, 0);
        ok(time);
        AlertDialog days = click(R.id.repeatSelector);
        // Toggling all seven items leaves none checked, so each one started out checked. The
        // screen later shows this as "Never", and the alarm is sent with no_repeat set.
        for (int i = 0; i < 7; i++) {
            shadowOf(days).clickOnItem(i);
        }
        ok(days);
        AlertDialog volume = click(R.id.volumeSelector);
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(40);
        ok(volume);
        click(R.id.save);
        c.pause();
        // Taking the alarm removes it from the shadow's list. The second test peeks instead, which
        // leaves the alarm in place.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(0, alarm.getIntervalMs());
        // %tR formats the trigger time as a 24-hour local HH:MM. The check that follows, that the
        // time is later than now, proves the alarm is for the coming midnight and not one already
        // past.
        assertEquals("00:00", String.format("%tR", alarm.getTriggerAtMs()));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The shadow of the PendingIntent exposes the intent the alarm will deliver.
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("no_repeat", false));
        assertEquals(app.getString(R.string.alarm_enabled_message), ShadowToast.getTextOfLatestToast());

        // A new activity can only show these values if it read them back from storage.
        open();
        assertEquals("Two", text(R.id.radioName));
        assertEquals("00 : 00", text(R.id.time));
        assertEquals("Never", text(R.id.repeat));
        // A seek bar progress of 40 is shown as "40 %".
        assertEquals("40 %", text(R.id.volume));
    }

    @Test
    public void repeatsDailyWithTheDaysCancelsWhenDisabledAndCancelKeepsTheStore() {
        open();
        shadowOf(click(R.id.radioSelector)).clickOnItem(0);
        AlertDialog days = click(R.id.repeatSelector);
        // Toggling the first and last items off leaves the five days shown in the assertion below.
        shadowOf(days).clickOnItem(0);
        shadowOf(days).clickOnItem(6);
        ok(days);
        assertEquals("Tue. Wed. Thu. Fri. Sat. ", text(R.id.repeat));
        click(R.id.save);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm fires every day; the day extras in the intent decide which days play.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        // The default of true makes a missing alarm_day_0 extra fail this assertion just as a true
        // value would.
        assertFalse(sent.getBooleanExtra("alarm_day_0", true) || sent.hasExtra("no_repeat"));
        assertTrue(sent.getBooleanExtra("alarm_day_3", false));

        open();
        // The switch is toggled, but cancel discards the change, so the stored alarm stays
        // enabled.
        click(R.id.alarmEnabled);
        click(R.id.cancel);
        c.pause();
        assertTrue(AlarmPreferences.isAlarmEnabled(app));
        assertEquals(app.getString(R.string.alarm_enabled_message), ShadowToast.getTextOfLatestToast());

        open();
        // The same toggle followed by save disables the alarm and clears its schedule.
        click(R.id.alarmEnabled);
        click(R.id.save);
        c.pause();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.alarm_disabled_message), ShadowToast.getTextOfLatestToast());
    }
}
