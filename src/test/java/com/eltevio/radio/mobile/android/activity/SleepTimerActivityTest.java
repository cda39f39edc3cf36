/*
 * Tests SleepTimerActivity through choose, which builds a fresh activity, clicks a duration radio
 * button and then save or cancel, and pauses it. The first test saves 15 minutes and checks the
 * stored duration, the toast and the countdown, then makes a cancelled 30-minute choice and
 * finally turns the timer off. The second test lets the 15 minutes run out and intercepts
 * System.exit. It then checks the close intent sent to RadioService, that the activity is
 * finishing, and that the preference is reset.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Intent;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
    /**
     * Holds the controller from the latest choose call.
     */
    private ActivityController<SleepTimerActivity> c;

    private SleepTimerActivity choose(int radio, int button) {
        c = Robolectric.buildActivity(SleepTimerActivity.class).setup();
        c.get().findViewById(radio).performClick();
        c.get().findViewById(button).performClick();
        c.pause();
        return c.get();
    }

    @Test
    public void savesAndCountsDownCancelRestoresAndOffStops() {
        SleepTimerActivity a = choose(R.id.timer15, R.id.save);
        // 15 minutes is stored in milliseconds: 15 × 60 × 1000 = 900000.
        assertEquals(900000, AlarmPreferences.getSleepDuration(a));
        assertEquals("The radio will stop in 15 minutes.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // After 61 s of looper time, 15:00 minus 1:01 leaves 13:59.
        assertEquals("13:59", ((TextView) a.findViewById(R.id.timerRemaining)).getText().toString());

        // Cancel keeps the saved 15-minute timer, so the latest toast is still the one from
        // saving.
        choose(R.id.timer30, R.id.cancel);
        assertEquals("The radio will stop in 15 minutes.", ShadowToast.getTextOfLatestToast());
        a = choose(R.id.timerOff, R.id.save);
        assertEquals(a.getString(R.string.sleep_timer_disabled_message), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        // Off stores -1, and 20 minutes later no service has been started, so the earlier timer
        // did not fire.
        assertEquals(-1, AlarmPreferences.getSleepDuration(a));
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void theEndClosesTheRadioServiceAndTheApp() {
        SleepTimerActivity a = choose(R.id.timer15, R.id.save);
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check but turns System.exit into a SecurityException that
        // carries the status, so the JVM keeps running and the test can read that status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Fifteen minutes of looper time reaches the end of the timer, which calls
            // System.exit.
            ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally, so later tests run with the previous manager.
            System.setSecurityManager(previous);
        }
        Intent close = shadowOf(a).getNextStartedService();
        // Joins class name and action into one string, which must equal RadioService's name
        // followed by action_close.
        assertEquals(RadioService.class.getName() + "action_close", close.getComponent().getClassName() + close.getAction());
        assertTrue(a.isFinishing());
        assertEquals(-1, AlarmPreferences.getSleepDuration(a));
        assertEquals(a.getString(R.string.sleep_timer_stop_message), ShadowToast.getTextOfLatestToast());
    }
}
