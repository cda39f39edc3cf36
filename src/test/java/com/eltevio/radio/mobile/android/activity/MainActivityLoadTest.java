/*
 * Tests MainActivity's loading against the local list server. On success the activity starts
 * RadioActivity and finishes itself, and the list shows the server's four names with their 64 px
 * logos. When the data directory holds no list, the screen shows the failure message and the
 * update button, and a click loads again once the shipped list is served. Without a network, the
 * screen shows a connection-error toast. serve restarts the server with a chosen list through the
 * radioserver.dir property, and restoreServer goes back to the shipped list after each test that
 * changed it.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevio.radio.mobile.android.TestHost;
import com.myradio.android.iraq.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLoadTest {

    @After
    public void restoreServer() throws IOException {
        // The property is set only when a test has served its own list, so other tests leave the
        // server alone.
        if (System.getProperty("radioserver.dir") != null) {
            serve(null);
        }
    }

    /** Restarts the stand-in server with this radios.json: null the shipped one, "" none. */
    static void serve(String json) throws IOException {
        // The server is stopped before the property changes and started again after it, so the new
        // server reads the new setting.
        TestHost.stopServer();
        System.clearProperty("radioserver.dir");
        if (json != null) {
            Path dir = Files.createTempDirectory("radios");
            // An empty string leaves the directory empty, so requests for the list fail.
            if (!json.isEmpty()) {
                Files.writeString(dir.resolve("radios.json"), json);
            }
            System.setProperty("radioserver.dir", dir.toString());
        }
        TestHost.startServer();
    }

    /**
     * Reads only the rows the RecyclerView currently holds as children, in the order they are
     * shown.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static boolean logosShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable logo = ((ImageView) list.getChildAt(i).findViewById(R.id.logo)).getDrawable();
            // The server's logos are 64 px wide, the placeholder 48 px.
            if (!(logo instanceof BitmapDrawable) || ((BitmapDrawable) logo).getBitmap().getWidth() != 64) {
                return false;
            }
        }
        // An empty list counts as not yet shown, so a wait cannot pass before any rows exist.
        return list.getChildCount() > 0;
    }

    private static Intent radioActivityStarted(MainActivity main) throws InterruptedException {
        // Peeking waits without taking the intent off the queue; the line that follows takes it
        // off and checks it.
        assertTrue(TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes itself once it has handed over to RadioActivity.
        assertTrue(main.isFinishing());
        return next;
    }

    @Test
    public void startOpensRadioActivityWithTheServerStationsAndLogos() throws Exception {
        TestHost.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = radioActivityStarted(main);

        // RadioActivity is built from the very intent MainActivity sent.
        RecyclerView list = Robolectric.buildActivity(RadioActivity.class, next).setup().get().findViewById(R.id.radiosList);
        assertTrue(TestHost.waitFor(() -> logosShown(list)));
        // The names are expected in the order the server's list gives them.
        assertEquals(Arrays.asList("Baghdad FM", "Tigris Radio", "Euphrates Music", "Basra Nights"), names(list));
    }

    @Test
    public void aFailedLoadShowsTheUpdateButtonWhichLoadsAgain() throws Exception {
        TestHost.setUp();
        // Comes after setUp, which starts the server on the shipped list; serve then replaces that
        // server with one that has no list.
        serve("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View update = main.findViewById(R.id.updateButton);
        assertTrue(TestHost.waitFor(() -> update.getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.app_radios_update_done_ko),
                ((TextView) main.findViewById(R.id.message)).getText().toString());
        // Once the load has failed, the progress indicator is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());

        // Restores the shipped list before the click, so the retry succeeds and RadioActivity
        // starts.
        serve(null);
        update.performClick();
        radioActivityStarted(main);
    }

    @Test
    public void withoutNetworkShowsTheConnectionErrorAndTheUpdateButton() throws Exception {
        Context context = TestHost.setUp();
        // Applied after setUp, which had set the network as connected, so MainActivity sees no
        // active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work, so the toast and the view changes are in place before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.app_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
    }
}
