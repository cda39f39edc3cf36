/*
 * Runs LoadRadiosTask's background step directly against a freshly emptied database. The tests
 * check when the task fetches the list from the server and what it keeps after a fetch. SERVER
 * holds the names the task is expected to return after a fetch. The load helper sets the stored
 * stations and the age of the last update, and returns the station names the task hands back.
 */
package com.eltevio.radio.mobile.android.task;

import android.content.Context;

import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadRadiosTaskTest {
    private static final long HOUR = 60 * 60 * 1000;
    private static final List<String> SERVER = Arrays.asList("Baghdad FM", "Tigris Radio", "Euphrates Music", "Basra Nights");
    private final SqliteRadioRepository repository = (SqliteRadioRepository) SqliteRadioRepository.INSTANCE;
    private Context context;

    private List<String> load(long updateAge, Station... stored) {
        // Deleting the database file means no stations are left from an earlier call.
        context.deleteDatabase("MyRadioAndroid.db");
        repository.insertRadios(context, Arrays.asList(stored));
        // Back-dates the last update by updateAge milliseconds; 0 means just now.
        AlarmPreferences.setLastUpdateDate(context, System.currentTimeMillis() - updateAge);
        List<String> names = new ArrayList<>();
        // runInBackground runs on the test thread, so the result is ready when it returns.
        for (Station station : new LoadRadiosTask(context, null).runInBackground()) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void fetchesWhenNothingIsStoredTheUpdateIsOverAnHourOldOrNumbersRepeat() throws Exception {
        context = TestHost.setUp();
        Station old = new Station(1, "Old", "logo1.png", "s", 1, 0);

        // With an update half an hour old and one station stored, the stored list is kept.
        assertEquals(Arrays.asList("Old"), load(HOUR / 2, old));
        assertEquals(SERVER, load(0));
        assertEquals(SERVER, load(2 * HOUR, old));
        // The fetch at two hours reset the update date to the current time.
        assertTrue(System.currentTimeMillis() - AlarmPreferences.getLastUpdateDate(context) < HOUR / 2);
        // Two stored stations share number 1, so a fetch follows even with an update date of now.
        assertEquals(SERVER, load(0, old, new Station(1, "Copy", "logo1.png", "s", 1, 1)));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void refreshSavesTheCurrentPositionsBeforeSyncing() throws Exception {
        context = TestHost.setUp();
        load(2 * HOUR);
        List<Station> current = repository.getAllRadios(context);
        for (Station station : current) {
            // Numbers 1 to 4 get positions 3 to 0, the reverse of the number - 1 a fetch gives.
            station.setPosition(4 - station.getNumber());
        }
        // Date 0 makes the last update far older than an hour, so the task refreshes.
        AlarmPreferences.setLastUpdateDate(context, 0);

        List<Station> result = new LoadRadiosTask(context, null).runInBackground(current);
        assertEquals(SERVER.size(), result.size());
        for (Station station : result) {
            // Each refreshed station keeps the position from the list passed in, not the one from
            // the server.
            assertEquals(4 - station.getNumber(), station.getPosition());
        }
    }
}
