/*
 * Exercises recording in RadioActivity (record button, state line, chronometer) and
 * RecordsActivity's list and player against local streams. Recorded files are written to the app's
 * external files directory. setUp replaces TestHost's fixed RadioService binding with
 * Robolectric's real bound services, turned on by a system property that tearDown clears. setUp
 * also grants storage and seeds Baghdad FM, whose stream records, and Gone FM, whose stream fails
 * to open. The helpers start playback by clicking a row, toggle recording, and store ready-made
 * records whose media length is registered with ShadowMediaPlayer. Waits combine advancing the
 * main looper with polling in real time.
 */
package com.eltevio.radio.mobile.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.eltevio.radio.mobile.android.TestHost;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.RecordManager;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording (RadioActivity, RecordService) and My records (RecordsActivity) against the stand-in
 * streams; bound services run as on a device (created on bind, destroyed when the last client
 * leaves), and the host registers each recorded file with the MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Granted in setUp; the permission test denies it and then grants it again.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestHost.setUp().getApplicationContext();
        // Instead of TestHost's fixed RadioService binder, Robolectric runs each bound service.
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        // Cleared in tearDown, so other test classes keep TestHost's fixed binder.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).grantPermissions(STORAGE);
        ((SqliteRadioRepository) SqliteRadioRepository.INSTANCE).insertRadios(app, Arrays.asList(
                new Station(1, "Baghdad FM", "http://localhost:8089/logo1.png", "http://localhost:8089/stream/1", 1, 0),
                new Station(9, "Gone FM", "http://localhost:8089/logo1.png", "http://localhost:8089/stream/9", 1, 1)));
        // Recordings are written here, so the tests count files in dir to tell whether anything
        // was recorded.
        dir = app.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms in real time for up to 10 s, for work that idling the main looper does
        // not advance. The final assert fails the test if the condition is still false.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int icon(View button) {
        // Returns the resource the button's drawable was created from, such as btn_play or
        // btn_pause.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private RadioActivity playStation(int position) {
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // Lets the list fill before a row is clicked.
        idle(100);
        ((RecyclerView) radio.findViewById(R.id.radiosList)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
        return radio;
    }

    private void clickRecord(RadioActivity radio) {
        radio.findViewById(R.id.recordBtn).performClick();
        // The state label and chronometer update within these 100 ms of looper time.
        idle(100);
    }

    private String recordState(RadioActivity radio) {
        return text(radio.findViewById(R.id.record_state));
    }

    private Record storeRecord(String name) throws Exception {
        Record record = new Record();
        record.setStation(new Station(1, "Baghdad FM", null, null, 1, 0));
        record.setName("Baghdad FM");
        record.setStartTime(new Date(1700000000000L));
        record.setFilePath(new File(dir, name).getPath());
        // Writes 2048 zero bytes, so the file has a real size on disk.
        Files.write(new File(dir, name).toPath(), new byte[2048]);
        // Registers a 10000 ms duration for this path, with 0 as the preparation delay, so
        // RecordsActivity's player can load the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getFilePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Saving through RecordManager is what makes RecordsActivity list the record.
        RecordManager.instance.saveRecord(app, record);
        return record;
    }

    @Test
    public void recordsThePlayingStationIntoAListedRecordThatPlaysWhileTheRadioPauses() throws Exception {
        RadioActivity radio = playStation(0);
        clickRecord(radio);
        assertEquals(radio.getString(R.string.media_player_state_record_starting), recordState(radio));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.record_chronometer).getVisibility());
        // Waits until the single output file is over 1000 bytes, which shows that data from the
        // stream is being written.
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 1000);
        File mp3 = dir.listFiles()[0];
        // The name is the station name with its space turned into an underscore, then a stamp of 8
        // digits, an underscore and 6 digits.
        assertTrue(mp3.getName().matches("Baghdad_FM-\\d{8}_\\d{6}\\.mp3"));
        // Registered now so the records player can load this file later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        clickRecord(radio);
        assertEquals(radio.getString(R.string.media_player_state_record_finished), recordState(radio));
        assertEquals(View.GONE, radio.findViewById(R.id.record_chronometer).getVisibility());
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFB, bytes[1]);
        Record stored = RecordManager.instance.getAllRecords(app).get(0);
        assertEquals(mp3.getPath(), stored.getFilePath());
        // End minus start equals the 10000 ms registered for the file above, not the real time
        // spent recording.
        assertEquals(10000, stored.getEndTime().getTime() - stored.getStartTime().getTime());
        // After 2000 ms of looper time the finished state line is hidden.
        idle(2000);
        assertEquals(View.GONE, radio.findViewById(R.id.record_state_wrapper).getVisibility());

        // This mp3 has no stored record; opening My records must delete it and keep the recorded
        // file.
        File stray = new File(dir, "Tigris_Radio-20240101_093000.mp3");
        Files.write(stray.toPath(), new byte[10]);
        NavigationView drawer = radio.findViewById(R.id.nav_view);
        radio.onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawerRecords));
        // The drawer item starts RecordsActivity by intent; building the activity from the
        // captured intent repeats that navigation.
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class, shadowOf(radio).getNextStartedActivity()).setup().get();
        idle(100);
        assertFalse(stray.exists());
        assertTrue(mp3.exists());
        ListView list = records.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Baghdad FM", text(row.findViewById(R.id.name)));
        // The row's duration field shows the file size in whole KB, for example 4096 bytes as 4
        // KB.
        assertEquals(bytes.length / 1024 + " KB", text(row.findViewById(R.id.duration)));
        // Reads RadioActivity's private radioService field to check that playing a record pauses
        // the radio.
        RadioService radioService = ReflectionHelpers.getField(radio, "radioService");
        assertTrue(radioService.isPlaying());
        list.performItemClick(row, 0, 0);
        idle(100);
        assertFalse(radioService.isPlaying());
        assertEquals("Baghdad FM", text(records.findViewById(R.id.recordName)));
        assertEquals(R.drawable.btn_pause, icon(records.findViewById(R.id.recordPlay)));
    }

    @Test
    public void recordPlaybackPausesResumesSeeksAndStops() throws Exception {
        storeRecord("Baghdad_FM-20231114_221320.mp3");
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = records.findViewById(R.id.listView);
        View play = records.findViewById(R.id.recordPlay);
        View current = records.findViewById(R.id.currentDuration);
        SeekBar seekBar = records.findViewById(R.id.progressSeekBar);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // 2100 ms of looper time plays 2 s of the 10 s record, shown as 00:02 with seek progress
        // 20. Progress is therefore the percentage of the duration.
        idle(2100);
        assertEquals("00:02", text(current));
        assertEquals("00:10", text(records.findViewById(R.id.totalDuration)));
        assertEquals(20, seekBar.getProgress());

        play.performClick();
        // While paused, another second of looper time leaves the position at 00:02.
        idle(1000);
        assertEquals(R.drawable.btn_play, icon(play));
        assertEquals("00:02", text(current));
        play.performClick();
        // After resuming for 1.1 s, the position is 00:02 plus 1 s, which gives 00:03.
        idle(1100);
        assertEquals(R.drawable.btn_pause, icon(play));
        assertEquals("00:03", text(current));

        // Progress 70 out of 100 seeks to 7 s of 10. setProgress alone does not call
        // onStopTrackingTouch, so the test calls it directly to apply the seek.
        seekBar.setProgress(70);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(600);
        assertEquals("00:07", text(current));

        // Stop resets the icon, progress and current time and clears the total to --:--. Play
        // afterwards starts again from 00:00.
        records.findViewById(R.id.recordStop).performClick();
        idle(1000);
        assertEquals(R.drawable.btn_play, icon(play));
        assertEquals(0, seekBar.getProgress());
        assertEquals("00:00", text(current));
        assertEquals("--:--", text(records.findViewById(R.id.totalDuration)));
        play.performClick();
        idle(1100);
        assertEquals("00:01", text(current));
    }

    @Test
    public void longPressPlaysOrDeletesAfterConfirmation() throws Exception {
        Record kept = storeRecord("Baghdad_FM-20231114_221320.mp3");
        Record deleted = storeRecord("Baghdad_FM-20231114_221321.mp3");
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = records.findViewById(R.id.listView);
        // Calls the long-click listener directly. It opens an action mode held in
        // RecordsActivity's private actionMode field, whose menu items are then triggered.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ActionMode mode = ReflectionHelpers.getField(records, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.action_record_play, 0);
        idle(100);
        assertEquals(R.drawable.btn_pause, icon(records.findViewById(R.id.recordPlay)));

        // The second row is the record stored second, the one this action deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((ActionMode) ReflectionHelpers.getField(records, "actionMode")).getMenu().performIdentifierAction(R.id.action_record_delete, 0);
        // Delete first shows a confirmation dialog. Only the positive button removes the file, the
        // row and the stored record.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(records.getString(R.string.record_delete_confirmation_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(records.getString(R.string.record_delete_done_message), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(deleted.getFilePath()).exists());
        assertEquals(1, list.getCount());
        assertEquals(1, RecordManager.instance.getAllRecords(app).size());

        // Removed meanwhile (row and file): nothing is left to remove.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((ActionMode) ReflectionHelpers.getField(records, "actionMode")).getMenu().performIdentifierAction(R.id.action_record_delete, 0);
        // deleteRecord runs between opening the dialog and confirming it, so the confirmation
        // finds nothing and shows the error toast.
        RecordManager.instance.deleteRecord(app, kept);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(records.getString(R.string.record_delete_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingNeedsAPlayingStationAndTheStoragePermission() {
        RadioActivity radio = playStation(0);
        // After stop there is no playing station, so record shows a toast and creates no file.
        radio.findViewById(R.id.stopBtn).performClick();
        clickRecord(radio);
        assertEquals(radio.getString(R.string.media_player_state_record_no_radio_playing), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.listFiles().length);

        // With storage denied, record asks for the permission and shows no record state yet.
        shadowOf(app).denyPermissions(STORAGE);
        radio.findViewById(R.id.playBtn).performClick();
        clickRecord(radio);
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        assertEquals(View.GONE, radio.findViewById(R.id.record_state_wrapper).getVisibility());
        shadowOf(app).grantPermissions(STORAGE);
        // Passing a granted result to the activity's callback starts the recording that was
        // waiting on the permission.
        radio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertEquals(radio.getString(R.string.media_player_state_record_starting), recordState(radio));
        // Switching to the next station ends the recording in progress.
        radio.findViewById(R.id.nextBtn).performClick();
        idle(100);
        assertEquals(radio.getString(R.string.media_player_state_record_finished), recordState(radio));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsRecordsNothing() throws Exception {
        RadioActivity radio = playStation(0);
        // Two clicks in a row: the first starts binding the record service, and the second stops
        // before the connection arrives.
        radio.findViewById(R.id.recordBtn).performClick();
        clickRecord(radio);
        // A real 500 ms pause, then looper time for callbacks; still no file may exist.
        Thread.sleep(500);
        idle(100);
        assertEquals(0, dir.listFiles().length);
        // The record service connection must not be left bound after the early stop.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(radio, "recordServiceConnection")));
    }

    @Test
    public void aStreamThatFailsToOpenGivesTheErrorState() throws Exception {
        // Position 1 is Gone FM, whose stream fails to open.
        RadioActivity radio = playStation(1);
        clickRecord(radio);
        Object service = ReflectionHelpers.getField(radio, "recordService");
        // Polls the private aborted flag of the activity's recordService until the failed open has
        // been noticed.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(service, "aborted"));
        clickRecord(radio);
        // Stopping after the failure shows the error state and leaves neither a stored record nor
        // a file.
        assertEquals(radio.getString(R.string.media_player_state_record_error), recordState(radio));
        assertTrue(RecordManager.instance.getAllRecords(app).isEmpty());
        assertEquals(0, dir.listFiles().length);
    }
}
