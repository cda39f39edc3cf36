/*
 * A test fixture that puts RadioActivity on screen over a list of stations the test chooses. The
 * constructor first prepares the host, turns each name into a Station and stores the list through
 * the repository, then builds the activity and runs the main looper. Tests then act on the screen
 * through tap and click and read it through text. waitFor and waitForState poll through TestHost,
 * and on timeout they fail with the screen's state and info labels. lastStartedService drains the
 * app's service start requests, and service binds the running RadioService.
 */
package com.eltevio.radio.mobile.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the host (TestHost), the given stations stored as the radio list server gives them
 * (favourites marked), and RadioActivity started on them.
 */
public final class RadioScreen {
    public final RadioActivity activity;
    public final Context context;

    /** Each name is a station in list order, streaming at the stand-in server; "*" marks a favourite, "rtmp" an rtmp address. */
    public RadioScreen(String... names) throws Exception {
        // This must come first: it supplies the context, starts the list server and registers
        // RadioService for binding, all of which the activity built below relies on.
        context = TestHost.setUp();
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // The marker is stripped from anywhere in the name, but a favourite is recognised
            // below only when it ends the name. For example, "Jazz*" becomes "Jazz" and is marked
            // a favourite.
            String name = names[i].replace("*", "");
            // Stream paths count from 1, so the third name gets a path ending in 3.
            String url = name.equals("rtmp") ? "rtmp://localhost/live" : "http://localhost:8089/stream/" + (i + 1);
            Station station = new Station(i + 1, name, "http://localhost:8089/logo1.png", url, 1, i);
            station.setFavorite(names[i].endsWith("*"));
            stations.add(station);
        }
        // The stations are stored before the activity is built so that the activity finds them
        // when it loads its list.
        SqliteRadioRepository.INSTANCE.syncRadios(context, stations);
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // Runs the work posted during setup, so the list rows exist before a test taps them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.radiosList)).getChildAt(row).performClick();
    }

    public void click(int button) {
        activity.findViewById(button).performClick();
    }

    public String text(int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    public void waitForState(String expected) throws InterruptedException {
        // Passes only on an exact match of the whole state label.
        waitFor(() -> text(R.id.radio_state).equals(expected));
    }

    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The failure message carries both labels because they show what the screen was doing when
        // the wait ran out.
        if (!TestHost.waitFor(condition)) {
            fail("state: " + text(R.id.radio_state) + ", info: " + text(R.id.radio_info));
        }
    }

    /** The last service start the app asked the host for since the previous call, or null. */
    public Intent lastStartedService() throws InterruptedException {
        // A condition that is always true makes TestHost.waitFor run a single 50 ms looper turn,
        // which lets pending service starts be posted before the queue is read.
        waitFor(() -> true);
        Intent last = null;
        // Each call removes one entry from the queue, so the loop keeps the newest one, and the
        // next call of this method sees only starts made after this one.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /** The running RadioService, bound as the screen binds it. */
    public RadioService service() {
        // A one-element array, because the anonymous callback cannot assign a local variable.
        RadioService[] service = new RadioService[1];
        context.bindService(new Intent(context, RadioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((RadioService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered only when the looper runs; without this step the
        // method would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return service[0];
    }
}
