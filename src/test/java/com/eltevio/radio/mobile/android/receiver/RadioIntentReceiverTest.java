/*
 * Checks the audio-becoming-noisy broadcast, which the system sends when headphones are unplugged.
 * It should send RadioService a stop command only while the ActivityManager lists that service as
 * running. RadioScreen starts station One playing. The test then fakes the running-service list
 * through the ActivityManager shadow and hands the resulting stop intent to the service itself.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.eltevio.radio.mobile.android.RadioScreen;
import com.eltevio.radio.mobile.android.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioIntentReceiverTest {

    @Test
    public void unpluggedHeadphonesStopPlaybackOnlyWhenTheServiceRuns() throws Exception {
        RadioScreen screen = new RadioScreen("One");
        screen.tap(0);
        screen.waitForState("One  [Playing]");
        // Called only for its effect, with the result dropped, so the next call reflects nothing
        // but the broadcast.
        screen.lastStartedService();
        screen.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // No service is listed as running yet, so the receiver starts nothing.
        assertNull(screen.lastStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(screen.context, RadioService.class);
        shadowOf((ActivityManager) screen.context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        screen.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Intent stop = screen.lastStartedService();
        assertEquals("action_stop", stop.getAction());
        // Robolectric only records a started service, so the stop intent is delivered to
        // onStartCommand directly.
        screen.service().onStartCommand(stop, 0, 1);
        screen.waitForState("One  [Stopped]");
    }
}
