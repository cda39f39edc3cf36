/*
 * Checks AlarmReceiver with broadcasts that carry one boolean extra, either today's day flag or
 * the one-shot no_repeat flag. Such a broadcast should start RadioActivity and ask it to play the
 * stored alarm station, and an activity started that way should end up playing that station. The
 * alarm helper sends the broadcast, lets the main looper deliver it and returns the activity the
 * receiver started, or null.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // alarm_day_0 is Monday.
    private final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

    private Intent alarm(String extra) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(extra, true));
        // Broadcasts wait on the paused main looper; idling it runs the receiver before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsTheRadioOnAChosenDayOrOneShotWithAChosenRadio() {
        AlarmPreferences.setAlarmRadioNumber(app, 2);
        Intent started = alarm("alarm_day_" + today);
        assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("start", false));
        assertEquals(2, started.getIntExtra("radioNumber", 0));
        // (today + 1) % 7 is tomorrow, so Sunday 6 wraps to Monday 0; a day flag other than
        // today's starts nothing.
        assertNull(alarm("alarm_day_" + (today + 1) % 7));
        assertNotNull(alarm("no_repeat"));
        // With no radio chosen (number 0), even a one-shot alarm starts nothing.
        AlarmPreferences.setAlarmRadioNumber(app, 0);
        assertNull(alarm("no_repeat"));
    }

    @Test
    public void theStartedRadioActivityPlaysTheAlarmStation() throws Exception {
        // The stream URLs point at port 8089, the port RadioListServer uses by default.
        TestHost.setUp();
        ((SqliteRadioRepository) SqliteRadioRepository.INSTANCE).insertRadios(app, Arrays.asList(
                new Station(1, "One", "", "http://localhost:8089/stream/1", 1, 0),
                new Station(2, "Two", "", "http://localhost:8089/stream/2", 1, 1)));
        AlarmPreferences.setAlarmRadioNumber(app, 2);
        // The activity is built from the very intent the receiver started, extras included.
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, alarm("no_repeat")).setup().get();
        TextView state = radio.findViewById(R.id.radio_state);
        String playing = "Two  [" + radio.getString(R.string.media_player_state_ready_play) + "]";
        // The label is polled until it shows station Two's name with the ready-to-play text.
        TestHost.waitFor(() -> playing.equals(state.getText().toString()));
        assertEquals(playing, state.getText().toString());
    }
}
