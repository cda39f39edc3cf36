package com.eltevio.radio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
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

import org.junit.Before;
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
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void stations() {
        app.setRadios(Arrays.asList(new Station(1, "One", null, "http://localhost:8089/stream/1", 1, 0),
                new Station(2, "Two", null, "http://localhost:8089/stream/2", 1, 1)));
    }

    private ActivityController<AlarmActivity> c;

    private AlarmActivity open() {
        c = Robolectric.buildActivity(AlarmActivity.class).setup();
        return c.get();
    }

    private void click(AlarmActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ok(android.app.Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(AlarmActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void savesAOneShotAlarmPickedThroughTheDialogs() {
        AlarmActivity a = open();
        click(a, R.id.radioSelector);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(a, R.id.timeSelector);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 30);
        ok(time);
        click(a, R.id.repeatSelector);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 7; i++) {
            shadowOf(days).clickOnItem(i);
        }
        ok(days);
        click(a, R.id.volumeSelector);
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) volume.findViewById(R.id.volumeSeekBar)).setProgress(40);
        ok(volume);
        click(a, R.id.save);
        c.pause();

        assertEquals(2, AlarmPreferences.getAlarmRadioNumber(a));
        assertEquals(6, AlarmPreferences.getAlarmHour(a));
        assertEquals(30, AlarmPreferences.getAlarmMinute(a));
        assertEquals(40, AlarmPreferences.getAlarmVolume(a));
        assertFalse(AlarmPreferences.isDayEnabled(a, 3));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("no_repeat", false));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(a.getString(R.string.alarm_enabled_message), ShadowToast.getTextOfLatestToast());

        AlarmActivity next = open();
        assertEquals("Two", text(next, R.id.radioName));
        assertEquals("06 : 30", text(next, R.id.time));
        assertEquals(a.getString(R.string.alarm_repeat_none_label), text(next, R.id.repeat));
        assertEquals("40 %", text(next, R.id.volume));
    }

    @Test
    public void repeatsDailyWithTheDaysThenCancelsWhenDisabledAndCancelKeepsTheStore() {
        AlarmActivity a = open();
        click(a, R.id.radioSelector);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(a, R.id.repeatSelector);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days).clickOnItem(0);
        shadowOf(days).clickOnItem(6);
        ok(days);
        assertEquals("Tue. Wed. Thu. Fri. Sat. ", text(a, R.id.repeat));
        click(a, R.id.save);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertFalse(sent.getBooleanExtra("alarm_day_0", true));
        assertTrue(sent.getBooleanExtra("alarm_day_3", false));
        assertFalse(sent.hasExtra("no_repeat"));

        AlarmActivity off = open();
        off.findViewById(R.id.alarmEnabled).performClick();
        click(off, R.id.save);
        c.pause();
        assertFalse(AlarmPreferences.isAlarmEnabled(app));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(a.getString(R.string.alarm_disabled_message), ShadowToast.getTextOfLatestToast());

        AlarmActivity b = open();
        b.findViewById(R.id.alarmEnabled).performClick();
        click(b, R.id.cancel);
        c.pause();
        assertFalse(AlarmPreferences.isAlarmEnabled(app));
        assertEquals(a.getString(R.string.alarm_disabled_message), ShadowToast.getTextOfLatestToast());
    }
}
