/*
 * Drives RadioActivity's player controls through the RadioScreen helper, which is built from
 * station names and offers tap, click, text and waits on the status line. That line reads as the
 * name, two spaces and a bracketed state. The tests cover starting a station by tapping its row,
 * play/pause/stop with the play button's icon, next and previous wrapping around, next and
 * previous limited to favourites, and an rtmp station whose failure is logged and then retried. In
 * the favourites test, names ending in * are the starred stations, and the star does not appear in
 * the status line.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevio.radio.mobile.android.RadioScreen;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.myradio.android.iraq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {

    @Test
    public void tappingAStationPlaysItAndShowsTheStreamTitle() throws Exception {
        RadioScreen screen = new RadioScreen("One", "Two");
        screen.tap(1);
        screen.waitForState("Two  [Playing]");
        // The radio_info prefix comes from the stream's title, not from the station name passed to
        // RadioScreen.
        screen.waitFor(() -> screen.text(R.id.radio_info).startsWith("Tigris Radio - Song "));

        RecyclerView list = screen.activity.findViewById(R.id.radiosList);
        // Only the tapped row is marked selected.
        assertTrue(list.getChildAt(1).isSelected() && !list.getChildAt(0).isSelected());
        assertEquals(R.drawable.btn_pause, shadowOf(screen.activity.findViewById(R.id.playBtn).getBackground()).getCreatedFromResId());
        NotificationManager manager = (NotificationManager) screen.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for the notification's large icon before reading the text of that same
        // notification.
        screen.waitFor(() -> shadowOf(manager).getAllNotifications().get(0).getLargeIcon() != null);
        assertEquals("Two", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The first FirebaseAnalytics log entry must carry the played station's name as item_name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_name=Two"));
    }

    @Test
    public void playPausesAndResumesAndStopClearsTheStreamInfo() throws Exception {
        RadioScreen screen = new RadioScreen("One");
        screen.tap(0);
        // Waits until the stream info is shown, so that the later stop can be checked to hide it
        // again.
        screen.waitFor(() -> !screen.text(R.id.radio_info).isEmpty());
        screen.click(R.id.playBtn);
        screen.waitForState("One  [Paused]");
        assertEquals(R.drawable.btn_play, shadowOf(screen.activity.findViewById(R.id.playBtn).getBackground()).getCreatedFromResId());
        screen.click(R.id.playBtn);
        screen.waitForState("One  [Playing]");
        screen.click(R.id.stopBtn);
        screen.waitForState("One  [Stopped]");
        // Stop hides radio_info completely (GONE), and play afterwards restarts the same station.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.radio_info).getVisibility());
        screen.click(R.id.playBtn);
        screen.waitForState("One  [Playing]");
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() throws Exception {
        // With three stations, previous from the first wraps to the third, and next from the third
        // wraps back to the first.
        RadioScreen screen = new RadioScreen("One", "Two", "Three");
        screen.tap(0);
        screen.waitForState("One  [Playing]");
        screen.click(R.id.previousBtn);
        screen.waitForState("Three  [Playing]");
        screen.click(R.id.nextBtn);
        screen.waitForState("One  [Playing]");
        screen.click(R.id.nextBtn);
        screen.waitForState("Two  [Playing]");
    }

    @Test
    public void nextAndPreviousKeepToFavouritesWhenThatFilterIsOn() throws Exception {
        // The favourites-only preference is set before the screen is built. With One and Three
        // starred, next from One skips Two, and next from Three wraps back to One.
        AlarmPreferences.setDisplayOnlyFavorite(RuntimeEnvironment.getApplication(), true);
        RadioScreen screen = new RadioScreen("One*", "Two", "Three*");
        screen.tap(0);
        screen.waitForState("One  [Playing]");
        screen.click(R.id.nextBtn);
        screen.waitForState("Three  [Playing]");
        screen.click(R.id.nextBtn);
        screen.waitForState("One  [Playing]");
        screen.click(R.id.previousBtn);
        screen.waitForState("Three  [Playing]");
    }

    @Test
    public void anRtmpStationReportsThePlayerErrorAndPlayRetriesWithANewSource() throws Exception {
        // The player fails on this station. The Stopped state and an onError log under the
        // activity's tag show the error path, and play afterwards goes to Buffering.
        RadioScreen screen = new RadioScreen("rtmp");
        screen.tap(0);
        screen.waitForState("rtmp  [Stopped]");
        assertTrue(ShadowLog.getLogsForTag("== RadioActivity ->").stream().anyMatch(log -> log.msg.contains("onError")));
        screen.click(R.id.playBtn);
        screen.waitForState("rtmp  [Buffering…]");
    }
}
