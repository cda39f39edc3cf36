/*
 * Exercises RadioActivity's station list on four seeded stations: the favourite star and whether
 * it survives a restart, the favourites-only menu item, search by name, and drag to reorder. The
 * helpers start a fresh activity over the same repository to check what persists, read rows
 * through the layout manager, and advance the paused main looper by fixed amounts rather than
 * waiting on real time. Every call to names first runs the looper for 50 ms, so that pending
 * adapter updates are laid out before the rows are read.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station list of RadioActivity: favourites, favourites-only menu, search, drag to reorder. */
@RunWith(RobolectricTestRunner.class)
public class RadioListTest {
    /**
     * The context returned by TestHost.setUp, used by the tests and by stored for repository
     * reads.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Frames advance the clock, so the drag manager's per-frame scrolling ends.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, a 16 ms frame is delivered only when run moves the looper
        // clock past it.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        context = TestHost.setUp();
        List<Station> radios = new ArrayList<>();
        String[] names = {"Alpha FM", "Beta", "Gamma", "ALPINE"};
        for (int n = 1; n <= 4; n++) {
            // Station n gets names[n - 1], an empty logo and a last argument of n - 1, which
            // serves as its list position. The list therefore starts as Alpha FM, Beta, Gamma,
            // ALPINE.
            radios.add(new Station(n, names[n - 1], "", "http://localhost:8089/stream/" + n, 1, n - 1));
        }
        SqliteRadioRepository.INSTANCE.syncRadios(context, radios);
    }

    private static void run(long ms) {
        // Moves the paused main looper forward by ms and runs everything due in that span,
        // including choreographer frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<RadioActivity> start() {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class).setup();
        // Lets the list load and lay out its rows before the test reads them.
        run(100);
        return controller;
    }

    private static View row(RadioActivity activity, int position) {
        // findViewByPosition gives null for a position that is not laid out. All four rows are on
        // screen in these tests.
        return ((RecyclerView) activity.findViewById(R.id.radiosList)).getLayoutManager().findViewByPosition(position);
    }

    private static String names(RadioActivity activity) {
        run(50);
        List<String> names = new ArrayList<>();
        // Loops to the adapter's item count, so under a filter only the visible rows are read.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.radiosList)).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.name)).getText().toString());
        }
        return String.join(",", names);
    }

    private static int star(RadioActivity activity, int position) {
        // Returns the drawable resource the star was created from; the assertions expect
        // img_btn_favorite_on or img_btn_favorite_w.
        return shadowOf(((ImageButton) row(activity, position).findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
    }

    private static MenuItem menu(RadioActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(id);
    }

    /** A long press on the row at position, then a move down by rows and the drop. */
    private static void drag(RadioActivity activity, int position, float rows) {
        RecyclerView list = activity.findViewById(R.id.radiosList);
        View row = row(activity, position);
        // Touches the middle of the row, in the list's coordinates, because getTop is relative to
        // the RecyclerView.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms without moving turns the press into a long press, which starts the
        // drag.
        run(1000);
        for (int k = 1; k <= 10; k++) {
            // Makes ten moves of a tenth of the distance each, 20 ms apart. For example, with rows
            // 1.5 and a 100 px row, y rises 15 px per step, ending 150 px below the start.
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + k * rows * row.getHeight() / 10, 0));
            run(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + rows * row.getHeight(), 0));
        // Gives the drop and any per-frame scrolling time to settle before the order is read.
        run(1000);
    }

    private boolean stored(int number) {
        // Indexing by number - 1 works because getAllRadios lists stations in number order, not
        // list position; the position check after a drag relies on the same ordering.
        return SqliteRadioRepository.INSTANCE.getAllRadios(context).get(number - 1).isFavorite();
    }

    @Test
    public void starTogglesTheFavouriteAndItSurvivesARestart() {
        RadioActivity activity = start().get();
        // Row 1 is Beta, station number 2, so the test checks stored(2).
        row(activity, 1).findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.img_btn_favorite_on, star(activity, 1));
        assertTrue(stored(2));

        // A new activity over the same database must show the star from storage, not from the
        // views of the previous activity.
        activity = start().get();
        assertEquals(R.drawable.img_btn_favorite_on, star(activity, 1));
        assertEquals(R.drawable.img_btn_favorite_w, star(activity, 0));
        row(activity, 1).findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.img_btn_favorite_w, star(activity, 1));
        assertFalse(stored(2));
    }

    @Test
    public void favouritesMenuShowsOnlyFavouritesKeepsThePlayingMarkAndIsRemembered() {
        Station beta = SqliteRadioRepository.INSTANCE.getAllRadios(context).get(1);
        SqliteRadioRepository.INSTANCE.addToFavorites(context, beta);
        SqliteRadioRepository.INSTANCE.addToFavorites(context, SqliteRadioRepository.INSTANCE.getAllRadios(context).get(3));
        RadioActivity activity = start().get();
        // Marks Beta as the playing station, so the test can check that filtering keeps the
        // selected mark.
        activity.onStationChanged(beta);
        assertTrue(activity.onOptionsItemSelected(menu(activity, R.id.favorite)));
        // Only Beta and ALPINE are starred; they appear in list order.
        assertEquals("Beta,ALPINE", names(activity));
        // Beta has moved up to row 0 and must still be selected.
        assertTrue(row(activity, 0).isSelected());
        assertTrue(AlarmPreferences.getDisplayOnlyFavorite(activity));

        // A restart must restore the checked menu item and the filtered list from the saved
        // preference.
        activity = start().get();
        assertTrue(menu(activity, R.id.favorite).isChecked());
        assertEquals("Beta,ALPINE", names(activity));
        // Selecting the item again turns the filter off and clears the preference.
        activity.onOptionsItemSelected(menu(activity, R.id.favorite));
        assertEquals("Alpha FM,Beta,Gamma,ALPINE", names(activity));
        assertFalse(AlarmPreferences.getDisplayOnlyFavorite(activity));
    }

    @Test
    public void searchNarrowsAndWidensAndHidesTheBannerAndStopsDragging() throws Exception {
        RadioActivity activity = start().get();
        MenuItem search = menu(activity, R.id.action_search);
        search.expandActionView();
        // Expanding search hides the ad banner, and collapsing it at the end shows the banner
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        SearchView view = (SearchView) search.getActionView();
        // Matching ignores case: aLp matches both Alpha FM and ALPINE.
        view.setQuery("aLp", false);
        assertTrue(TestHost.waitFor(() -> names(activity).equals("Alpha FM,ALPINE")));
        // Dragging row 0 down one and a half rows while a query is active must leave the order
        // unchanged.
        drag(activity, 0, 1.5f);
        assertEquals("Alpha FM,ALPINE", names(activity));
        // An empty query brings back all four stations in their original order.
        view.setQuery("", false);
        assertTrue(TestHost.waitFor(() -> names(activity).equals("Alpha FM,Beta,Gamma,ALPINE")));
        search.collapseActionView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void searchWithinFavouritesOnlyStaysWithinFavourites() throws Exception {
        SqliteRadioRepository.INSTANCE.addToFavorites(context, SqliteRadioRepository.INSTANCE.getAllRadios(context).get(0));
        RadioActivity activity = start().get();
        // Turns on favourites-only; Alpha FM is the only starred station.
        activity.onOptionsItemSelected(menu(activity, R.id.favorite));
        MenuItem search = menu(activity, R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("alp", false);
        assertTrue(TestHost.waitFor(() -> names(activity).equals("Alpha FM")));
        search.collapseActionView();
        // A real 300 ms pause gives any work started by collapsing the search time to finish. The
        // list must then still be the favourites-only one, not all four stations.
        Thread.sleep(300);
        assertEquals("Alpha FM", names(activity));
    }

    @Test
    public void draggedOrderIsSavedOnStopAndListedOnTheNextStart() throws Exception {
        ActivityController<RadioActivity> controller = start();
        // Dragging Beta (row 1) down two and a half rows drops it below ALPINE.
        drag(controller.get(), 1, 2.5f);
        assertEquals("Alpha FM,Gamma,ALPINE,Beta", names(controller.get()));
        // The order is saved on stop, so the controller is paused and stopped, and the database is
        // then polled until Beta (number 2) has position 3.
        controller.pause().stop();
        assertTrue(TestHost.waitFor(() -> SqliteRadioRepository.INSTANCE.getAllRadios(context).get(1).getPosition() == 3));
        // A newly started activity must list the saved order.
        assertEquals("Alpha FM,Gamma,ALPINE,Beta", names(start().get()));
    }

}
