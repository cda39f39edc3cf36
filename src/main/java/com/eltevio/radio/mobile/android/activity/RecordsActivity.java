package com.eltevio.radio.mobile.android.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.eltevio.radio.mobile.android.adapter.ProgramListAdapter;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.display.DateFormats;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.prefs.RecordManager;
import com.eltevio.radio.mobile.android.prefs.RecordRepository;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Screen that lists saved records and plays one selected record at a time with a single
 * MediaPlayer. The list, the player and the bound RadioService all live as long as the activity.
 */
public class RecordsActivity extends BaseDrawerActivity {
    /**
     * Created with the activity on the main thread, so progressUpdater runs on the UI thread and
     * may touch views directly.
     */
    private Handler handler = new Handler();

    private List<Record> records;
    private TextView emptyMessage;
    private TextView recordNameView;
    private TextView startTimeView;
    private ImageView logoView;
    private TextView currentDurationView;
    private TextView totalDurationView;
    private ListView recordList;
    private ProgramListAdapter adapter;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SeekBar progressBar;

    // Track the selected record
    private Record selectedRecord;
    // Track the Selected record position
    public int selectedPosition = -1;

    // Media player
    private MediaPlayer mediaPlayer;
    /**
     * Set true as soon as preparation is requested, not when audio actually starts. It tracks the
     * wish to play rather than the player's real state.
     */
    private boolean isPlaying;

    // Radio Service
    private ServiceConnection serviceConnection;
    private RadioService radioService;
    /**
     * Decides whether onDestroy must unbind. onServiceDisconnected clears it.
     */
    private boolean isBound;

    // Contextual Action Bar
    private ActionMode actionMode;
    /**
     * Callback for the contextual bar opened by a long press. Its actions work on
     * selectedPosition, which stays valid only while the bar is shown.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // return false if nothing is done
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            // Play the record
            if (menuItem.getItemId() == R.id.action_record_play) {
                // Same sequence as a plain click. stopPlayback resets the player and loads the new
                // record's file, and only then may preparePlayback run.
                selectedRecord = records.get(selectedPosition);
                stopPlayback();
                preparePlayback();
                // Close the contextual menu
                actionMode.finish();

                return true;
            }
            // Delete the record
            else if (menuItem.getItemId() == R.id.action_record_delete) {
                // The record is captured before finish() runs, because onDestroyActionMode sets
                // selectedPosition back to -1. Deletion itself waits for the dialog.
                Record record = records.get(selectedPosition);
                confirmDelete(record);

                // Close the contextual menu
                actionMode.finish();
                return true;
            }

            return false;

        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.records, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next long press open a new bar; onRecordLongClick
            // refuses while it is set.
            actionMode = null;
            selectedPosition = -1;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("== RecordsActivity - ", "=== onCreate() => " + this.toString());
        super.onCreate(savedInstanceState);

        RecordRepository recordManager = RecordManager.instance;
        recordManager.deleteUnrecordedFiles(this);
        records = recordManager.getAllRecords(this);

        emptyMessage = this.findViewById(R.id.message);
        recordNameView = this.findViewById(R.id.recordName);
        startTimeView = this.findViewById(R.id.recordStartTime);
        logoView = this.findViewById(R.id.recordLogo);
        currentDurationView = this.findViewById(R.id.currentDuration);
        totalDurationView = this.findViewById(R.id.totalDuration);
        recordList = this.findViewById(R.id.listView);

        // Set the on click event on the list items
        recordList.setOnItemClickListener((parent, view, position, id) ->
                RecordsActivity.this.onRecordClick(parent, view, position, id));
        // Set the on long click event on the list items
        recordList.setOnItemLongClickListener((parent, view, position, id) ->
                RecordsActivity.this.onRecordLongClick(parent, view, position, id));

        // Instantiate the list adapter to use to show the list
        adapter = new ProgramListAdapter(this, R.id.listView, R.layout.a_record_list_item, records);
        // The adapter keeps this same list instance, so later refreshes must change records in
        // place rather than reassign it.
        recordList.setAdapter(adapter);

        // Set the Empty text
        recordList.setEmptyView(emptyMessage);

        // Set the PLAY event
        playButton = this.findViewById(R.id.recordPlay);
        playButton.setOnClickListener(v -> RecordsActivity.this.onPlayClick(v));

        // Set the STOP event
        stopButton = this.findViewById(R.id.recordStop);
        stopButton.setOnClickListener(v -> RecordsActivity.this.onStopClick(v));

        // Set the PROGRESS Seek event
        progressBar = this.findViewById(R.id.progressSeekBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Periodic updates are paused while the thumb is dragged, so they don't overwrite
                // the position the user is choosing.
                RecordsActivity.this.stopProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Seek bar progress is a percentage, so it is converted back to milliseconds of
                // the total duration before seeking.
                int totalDuration = mediaPlayer.getDuration();
                int currentPosition = AppUtils.percentToMillis(seekBar.getProgress(), totalDuration);

                mediaPlayer.seekTo(currentPosition);

                // update timer progress again
                if (isPlaying) {
                    // Updates restart only when playing. A paused player keeps the dragged
                    // position until play resumes it.
                    RecordsActivity.this.startProgressUpdates();
                }
            }
        });

        // Initialize the Media Player
        initMediaPlayer();
        // Bind the Radio Service
        bindRadioService();
    }

    @Override
    public void onDestroy() {
        Log.i("== RecordsActivity - ", "=== onDestroy() => " + this.toString());
        // Pending updates are removed first because progressUpdater reads mediaPlayer, which is
        // set to null just below.
        stopProgressUpdates();
        mediaPlayer.release();
        mediaPlayer = null;

        if (isBound) {
            // Unbind only while connected; unbinding a connection that is not registered throws.
            this.unbindService(serviceConnection);
            isBound = false;
        }

        super.onDestroy();
    }



    @Override
    protected int getTitleResId() {
        return R.string.app_menu_my_records_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_records;
    }


    // PRIVATE METHODS ////////////////////////////////////////////////////////////////////////////

    /**
     * Removes the specified record.
     */
    private void deleteRecord(Record record) {
        RecordRepository recordManager = RecordManager.instance;
        if (recordManager.deleteRecord(this, record)) {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_done_message), Toast.LENGTH_LONG).show();
            // Refilled in place, since the adapter was built with this exact list object.
            records.clear();
            records.addAll(recordManager.getAllRecords(this));
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initializes the MediaPlayer Object
     */
    private void initMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Use wake so we can keep the CPU on if the device screen goes off
            // Note: to use this, you have WAKE_LOCK permission
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // Add the callback to execute if a previous / asynchronous Stop / Start operation has finished
            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                RecordsActivity.this.onPrepared(mediaPlayer);
            });
            // add the callback to execute if the currently playing stream got an error
            mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                return RecordsActivity.this.onError(mediaPlayer, what, extra);
            });
            // Add the callback to execute once the action of playing the streaming is finished
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                RecordsActivity.this.onCompletion(mediaPlayer);
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bind the Radio Service to start the playback
     */
    private void bindRadioService() {
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName objClassName, IBinder objBinder) {
                // Obtain the Service instance
                RadioService.LocalBinder objServiceBinder = (RadioService.LocalBinder) objBinder;
                // radioService stays null until this callback arrives. startPlaybackUi and
                // showPauseState call it, so they rely on the binding having completed.
                radioService = objServiceBinder.getService();
                isBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName objClassName) {
                isBound = false;
            }
        };
        Intent intent = new Intent(RecordsActivity.this, RadioService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is reported
        // later, asynchronously, on the main thread.
        this.bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * On Prepared event > Start the playback
     */
    private void onPrepared(MediaPlayer mediaPlayer) {
        // Start playing
        this.mediaPlayer.start();
        // Update the UI when Play starts
        startPlaybackUi();
    }

    /**
     * On Error Event
     */
    private boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true keeps MediaPlayer from also calling the completion listener after this
        // error.
        Log.e("ERROR", "What: " + what + " Extra: " + extra);
        // Stop playing
        stopPlayback();

        // Return true to mark the error as handled
        return true;
    }

    /**
     * On Completion Event
     */
    private void onCompletion(MediaPlayer mediaPlayer) {
        // stopPlayback resets the player and reloads the same file, so the next play click only
        // has to prepare it.
        stopPlayback();
    }

    /**
     * On Record Click
     */
    private void onRecordClick(AdapterView<?> parent, View view, int position, long id) {
        // Apply haptic feedback
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // The list position indexes records directly, because the adapter is backed by that list.
        selectedRecord = records.get(position);
        stopPlayback();
        preparePlayback();
    }

    /**
     * On Record Long Click to show the contextual ToolBar
     */
    private boolean onRecordLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Show the contextual Menu on Long Click
        if (actionMode != null) {
            // Only one contextual bar at a time; the open bar keeps its own selection.
            return false;
        }

        // hold the selected position to do the action on it once the user select the action to run
        selectedPosition = position;

        // Start a contextual ACTION BAR
        actionMode = RecordsActivity.this.startSupportActionMode(actionModeCallback);
        view.setSelected(true);

        return true;
    }

    /**
     * On PLAY Button Click
     */
    private void onPlayClick(View view) {
        // Apply haptic feedback
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Both buttons do nothing until a record has been chosen.
        if (selectedRecord == null) return;

        // Three states. Playing means pause. Progress other than zero means the player was
        // prepared and then paused, so it is resumed. Zero progress means stopPlayback ran, so the
        // player must be prepared again.
        if (isPlaying) {
            pausePlayback();
        } else if (progressBar.getProgress() != 0) {
            // The Media Player Object was prepared before >> Resume it again
            resumePlayback();
        } else {
            preparePlayback();
        }
    }

    /**
     * On STOP Button Click
     */
    private void onStopClick(View view) {
        // Apply haptic feedback
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        if (selectedRecord == null) return;

        stopPlayback();
    }

    /**
     * Delete confirmation dialog button callback > Delete the record
     */
    private void onDeleteConfirmed(final Record record, DialogInterface dialog, int which) {
        // The dialog is dismissed before the list is refreshed.
        dialog.dismiss();
        deleteRecord(record);
    }

    /**
     * Update the Play / Pause button UI
     */
    private void resetPlayIcon() {
        // Unlike resetPlayer, this keeps the progress and time labels. A non-zero progress is what
        // lets onPlayClick resume instead of preparing.
        this.stopProgressUpdates();
        playButton.setImageResource(R.drawable.btn_play);
    }

    /**
     * Reset the Playing Programs section
     */
    private void resetPlayer() {
        this.stopProgressUpdates();
        playButton.setImageResource(R.drawable.btn_play);
        // Zero progress is the marker onPlayClick uses to choose prepare over resume.
        progressBar.setProgress(0);
        currentDurationView.setText(getString(R.string.media_player_start_time));
        totalDurationView.setText(getString(R.string.media_player_infinite_time));
    }

    /**
     * Update the Playing Program section
     */
    private void showPauseState() {
        // Pause the Radio Service playback
        radioService.pauseRadio();

        // The radio stream is paused whenever a record resumes, so two sources never play at once.
        this.startProgressUpdates();
        playButton.setImageResource(R.drawable.btn_pause);
    }

    /**
     * Update the Playing Programs section UI when the media Playback starts
     */
    private void startPlaybackUi() {
        // Pause the Radio Service playback
        radioService.pauseRadio();

        // Same as in showPauseState: record playback and the radio service stream exclude each
        // other.
        this.startProgressUpdates();
        playButton.setImageResource(R.drawable.btn_pause);
        recordNameView.setText(selectedRecord.getName());
        startTimeView.setText(DateFormats.displayDateFormat.format(selectedRecord.getStartTime()));
        ImageLoader.getInstance().displayImage(selectedRecord.getStation().getLogo(), logoView, AppUtils.getHeadphoneImageOptions());
    }

    /**
     * Pause the playback
     */
    private void pausePlayback() {
        try {
            mediaPlayer.pause();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marked paused even if pause() threw, so the UI always returns to the play icon.
        isPlaying = false;
        this.resetPlayIcon();
    }

    /**
     * Show the Delete Confirmation Dialog
     */
    private void confirmDelete(final Record record) {
        //Instantiate builder variable
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set title
        builder.setTitle(getString(R.string.app_name));

        // set the message
        builder.setMessage(getString(R.string.record_delete_confirmation_message));

        // set positive button
        builder.setPositiveButton(getString(R.string.action_delete_label), (dialog, which) -> {
            RecordsActivity.this.onDeleteConfirmed(record, dialog, which);
        });

        // set negative button
        builder.setNegativeButton(getString(R.string.action_cancel_label), (dialog, which) -> {
            dialog.dismiss();
        });

        // build alert dialog
        AlertDialog alertDialog = builder.create();

        // show alert dialog
        alertDialog.show();
    }

    /**
     * Stop the media player
     */
    private void stopPlayback() {
        // Reset the Media Player Object
        isPlaying = false;

        try {
            // reset() returns the player to the idle state. setDataSource is only allowed there,
            // so reset must come first, and prepare is needed again before start.
            mediaPlayer.reset();
            // Set the data Source of the Media Player Object
            if (selectedRecord != null)
                mediaPlayer.setDataSource(selectedRecord.getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The UI is reset even when reset or setDataSource failed.
        this.resetPlayer();
    }

    /**
     * Resume the Media Player Object after a Pause
     */
    private void resumePlayback() {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPlaying = true;
        this.showPauseState();
    }

    /**
     * Prepares the Media Player Object to play
     */
    private void preparePlayback() {
        // Set before prepare so the state is already "playing" when onPrepared starts the player
        // and updates the UI.
        isPlaying = true;
        try {
            // Synchronous prepare blocks the UI thread until the local file is ready.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing plays, so the next play click prepares again.
            isPlaying = false;
        }
    }

    /**
     * Start the progress bar update from the Media Player progress
     */
    public void startProgressUpdates() {
        // The first refresh comes after 500 ms, and the runnable then reposts itself.
        // removeCallbacks clears every queued copy, so one stop call ends any number of chains.
        handler.postDelayed(progressUpdater, 500);
    }

    /**
     * Stop the updates of the progress bar
     */
    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * The progress bar update task
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Calculate the current media duration
            long currentDuration = mediaPlayer.getCurrentPosition();
            String currentTime = AppUtils.formatDuration(currentDuration);
            currentDurationView.setText(currentTime);

            // Calculate the media total duration
            long totalDuration = mediaPlayer.getDuration();
            String totalTime = AppUtils.formatDuration(totalDuration);
            totalDurationView.setText(totalTime);

            // Calculate the Progress Bar position
            int progressPercentage = AppUtils.getPercentage(currentDuration, totalDuration);
            // Progress is set as a percentage of the total duration, matching percentToMillis in
            // the seek listener.
            progressBar.setProgress(progressPercentage);

            // Each 500ms
            handler.postDelayed(this, 500);
        }
    };
}
