/*
 * Drives RadioService through RadioScreen and reflection in three tests. The first calls the audio
 * focus listener the service registered, standing in for the system. The second gives a
 * smooth-streaming address to the private media-source builder. The third routes media button
 * presses the way the system would. Each test checks the station label, the music volume or the
 * source type.
 */
package com.eltevio.radio.mobile.android.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.eltevio.radio.mobile.android.RadioScreen;
import com.eltevio.radio.mobile.android.model.Station;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    @Test
    public void audioFocusLossStopsAndRestoresADuckTransientLossPausesDuckLowersAndGainRestoresAndResumes() throws Exception {
        RadioScreen screen = new RadioScreen("One");
        AudioManager audio = (AudioManager) screen.context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        screen.tap(0);
        screen.waitForState("One  [Playing]");
        // The listener the service passed with its last focus request; calling it stands in for
        // the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // Ducking lowers the music volume from 5 to 1, and the next gain puts 5 back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A transient loss pauses, and the gain that follows resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        screen.waitForState("One  [Paused]");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        screen.waitForState("One  [Playing]");

        // Duck first, then lose focus for good: playback stops, the volume is still restored to 5,
        // and a later gain starts playback again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        screen.waitForState("One  [Stopped]");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        screen.waitForState("One  [Playing]");
    }

    @Test
    public void aSmoothStreamingAddressGetsTheSmoothStreamingSource() throws Exception {
        RadioService service = new RadioScreen("One").service();
        service.setStation(new Station(2, "Live", "", "http://localhost:8089/live.isml", 1, 0));
        // Called by reflection because buildMediaSource is private; for an address ending in .isml
        // the test expects an SsMediaSource.
        assertEquals(SsMediaSource.class, ReflectionHelpers.callInstanceMethod(service, "buildMediaSource").getClass());
    }

    @Test
    public void mediaButtonsReachTheSessionWhichPausesPlaysAndStops() throws Exception {
        RadioScreen screen = new RadioScreen("One");
        screen.tap(0);
        screen.waitForState("One  [Playing]");
        RadioService service = screen.service();
        // Result dropped so that each lastStartedService call in the loop returns the button's
        // intent, not the tap's.
        screen.lastStartedService();
        // The system's part: the session's controller hands the button on to the session.
        MediaSession session = (MediaSession) ((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).getMediaSession();
        Object system = ReflectionHelpers.getField(session, "mCbStub");
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP};
        // states[i] is the label expected after keys[i]: pause, play and stop in that order, each
        // acting on the state the previous one left.
        String[] states = {"One  [Paused]", "One  [Playing]", "One  [Stopped]"};
        for (int i = 0; i < keys.length; i++) {
            // The broadcast goes to the app's media button receiver, which is expected to start
            // RadioService with that same intent.
            screen.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            Intent button = screen.lastStartedService();
            assertEquals(RadioService.class.getName(), button.getComponent().getClassName());
            // A distinct start id (1, 2, 3) for each press; the start is delivered by hand because
            // Robolectric only records it.
            service.onStartCommand(button, 0, i + 1);
            // Arguments: the calling package, 0 for both the pid and uid parameters, then the
            // button intent.
            ReflectionHelpers.callInstanceMethod(system, "onMediaButtonFromController",
                    ClassParameter.from(String.class, screen.context.getPackageName()), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, button));
            screen.waitForState(states[i]);
        }
    }
}
