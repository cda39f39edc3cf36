/*
 * Checks that the refresh item in RadioActivity's toolbar menu merges the station list returned
 * through MainActivityLoadTest.serve into the SQLite repository. In that merge, a station sent
 * with state 0 is removed, a new station is added, and a favourite flag set beforehand is kept.
 * The steps run in order: seed the repository, set the served JSON, start the activity and wait
 * for the first list, then refresh.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityRefreshTest {

    @After
    public void restoreServer() throws Exception {
        // Runs after each test, even one that failed, and passes null to clear the response body
        // the test set through MainActivityLoadTest.serve.
        MainActivityLoadTest.serve(null);
    }

    @Test
    public void menuRefreshAddsNewStationsDropsStateZeroAndKeepsFavourites() throws Exception {
        Context context = TestHost.setUp();
        SqliteRadioRepository.INSTANCE.syncRadios(context, Arrays.asList(
                new Station(1, "Baghdad FM", "logo1.png", "http://localhost:8089/stream/1", 1, 0),
                new Station(2, "Tigris Radio", "logo2.png", "http://localhost:8089/stream/2", 1, 1)));
        // Takes the second station returned, which the final getRadio(2) check expects to still be
        // a favourite after the merge.
        SqliteRadioRepository.INSTANCE.addToFavorites(context, SqliteRadioRepository.INSTANCE.getAllRadios(context).get(1));
        AlarmPreferences.setLastUpdateDate(context, System.currentTimeMillis());
        // The server keeps station 1 but with state 0, keeps station 2 with state 1 and adds
        // station 5. The expected result is that 1 is dropped and 5 appended, which leaves two
        // stations.
        MainActivityLoadTest.serve("{\"radios\":["
                + "{\"number\":1,\"name\":\"Baghdad FM\",\"logo\":\"logo1.png\",\"streamUrl\":\"http://localhost:8089/stream/1\",\"state\":0},"
                + "{\"number\":2,\"name\":\"Tigris Radio\",\"logo\":\"logo2.png\",\"streamUrl\":\"http://localhost:8089/stream/2\",\"state\":1},"
                + "{\"number\":5,\"name\":\"Mosul Voice\",\"logo\":\"logo3.png\",\"streamUrl\":\"http://localhost:8089/stream/5\",\"state\":1}]}");

        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        RecyclerView list = radio.findViewById(R.id.radiosList);
        // Waits until the first load has drawn the two seeded rows, so that the refresh is
        // triggered on a list that is already filled.
        assertTrue(TestHost.waitFor(() -> list.getChildCount() == 2));
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Returns true when the activity handles the refresh item.
        assertTrue(radio.onOptionsItemSelected(refresh));

        List<String> expected = Arrays.asList("Tigris Radio", "Mosul Voice");
        assertTrue(TestHost.waitFor(() -> expected.equals(MainActivityLoadTest.names(list))));
        assertTrue(((MainApplication) radio.getApplication()).getRadio(2).isFavorite());
        // The database agrees with the screen: seeded stations 1 and 2, minus station 1 with state
        // 0, plus station 5, gives 2.
        assertEquals(2, SqliteRadioRepository.INSTANCE.getAllRadios(context).size());
    }
}
