/*
 * Shows the list of radio stations, drives playback through a bound RadioService and recording
 * through a bound RecordService, and mirrors their callbacks in the screen. onCreate sets up
 * remote config and an interstitial ad, builds the views from the stations stored in SQLite, binds
 * the radio service, prepares the record connection and registers a receiver for the
 * audio-becoming-noisy broadcast. A list click or the next and previous buttons pass through
 * playRadio, which may show the ad first; in that case playback starts only when the ad closes.
 * Player state and stream metadata come back through the ServiceListener methods and are turned
 * into the state and info texts, while RecordListener methods drive the chronometer and record
 * banner. Drag and drop writes new positions onto the stations, and onStop saves the application's
 * station list in a background task.
 */
package com.eltevio.radio.mobile.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.source.hls.HlsTrackMetadataEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.adapter.RadioRecyclerAdapter;
import com.eltevio.radio.mobile.android.decoration.DividerItemDecoration;
import com.eltevio.radio.mobile.android.display.ActivityLauncher;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.RadioInfo;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.eltevio.radio.mobile.android.receiver.RadioIntentReceiver;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.service.RecordService;
import com.eltevio.radio.mobile.android.task.LoadRadiosTask;
import com.myradio.android.iraq.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class RadioActivity extends BaseDrawerActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        RadioRecyclerAdapter.OnItemActionListener,
        RecordService.RecordListener,
        RadioService.ServiceListener,
        LoadRadiosTask.LoadCallback<List<Station>> {

    /**
     * Created while the activity is constructed, so posted work runs on the main thread. Only the
     * record-banner hide is posted to it, and onStop removes that post.
     */
    private final Handler handler = new Handler();

    /**
     * Posted 2000 ms after a recording finishes or aborts. The same instance is always posted, so
     * removeCallbacks in onStop can find and drop a pending run.
     */
    private final Runnable hideRecordStateRunnable = new Runnable() {
        @Override
        public void run() {
            recordStateWrapper.setVisibility(View.GONE);
        }
    };
    private FirebaseRemoteConfig remoteConfig;
    private MainApplication application;
    /**
     * Station last chosen by the user or reported by the service. While it is null, play, stop,
     * next, previous and record clicks do nothing.
     */
    private Station currentRadio;
    /**
     * Stream info built up by handleMetadata over several callbacks and set back to null by
     * clearMetadata.
     */
    private RadioInfo metadata;
    /**
     * When true, list clicks do not start playback.
     */
    private boolean autoPlayBlocked;
    /**
     * Set as soon as a bind to RecordService is requested, before the connection arrives.
     * stopRecording reads it to decide whether to unbind.
     */
    private boolean recording;
    /**
     * Counts calls to playRadio. playRadio compares it with a remote config value to decide when
     * to show the interstitial.
     */
    private int radioPlayCount;
    private RadioService radioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onDestroy. onDestroy unbinds only while it is true.
     */
    private boolean radioBound;
    private RecordService recordService;
    private boolean recordBound;
    private InterstitialAd interstitialAd;
    private RadioIntentReceiver audioNoisyReceiver;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView radioStateView;
    private TextView radioInfoView;
    private TextView recordStateView;
    private LinearLayout recordStateWrapper;
    private Chronometer recordChronometer;
    private Button playButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button recordButton;
    private RecyclerView radiosList;
    private RadioRecyclerAdapter radiosAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private ServiceConnection radioServiceConnection;
    private ServiceConnection recordServiceConnection;

    /**
     * Defaults are applied before the fetch starts, so getLong in playRadio returns a value even
     * before any fetch completes or when a fetch fails.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Set default Remote Config parameter values. An app uses the in-app default values, and
        // when you need to adjust those defaults, you set an updated value for only the values you
        // want to change in the Firebase console.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Cache expiration in seconds: 12 * 60 * 60 = 43200, so a fetch within 12 hours of a
        // cached one can be answered from the cache.
        long cacheExpiration = 12 * 60 * 60;

        // fetch remote config every 12h
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this::onRemoteConfigFetched);
    }

    /**
     * Runs when the fetch task completes. Fetched values are not visible to getLong until activate
     * is called. On failure, the defaults or earlier activated values stay in use.
     */
    private void onRemoteConfigFetched(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("== RadioActivity ->", "Remote Config Fetch Succeeded");
            // After config data is successfully fetched, it must be activated before newly fetched
            // values are returned.
            remoteConfig.activate();
        } else {
            Log.d("== RadioActivity ->", "Remote Config Fetch failed");
        }
    }

    /**
     * Creates the interstitial, attaches a listener and starts loading the first ad right away, so
     * an ad may be ready by the time playRadio needs one.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.app_ad_unit_id_interstitial));
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // playRadio shows the ad instead of calling startPlayback, so the chosen station
                // starts playing only here. A new ad is requested at once so a later playRadio
                // call can find one loaded.
                Log.i("== RadioActivity ->", "=== onAdClosed()");

                // load new ad
                loadInterstitialAd();

                // start listening
                startPlayback();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("== RadioActivity ->", "=== onAdFailedToLoad()");
            }

            @Override
            public void onAdLoaded() {
                Log.i("== RadioActivity ->", "=== onAdLoaded()");
            }
        });
        loadInterstitialAd();
    }

    /**
     * Needs application already set, because it stores the stations loaded from SQLite there. It
     * wires the buttons, builds the list with drag and drop, and fills the adapter with either all
     * stations or the favorites, following the saved preference.
     */
    private void initViews() {
        radioStateView = findViewById(R.id.radio_state);
        radioStateView.setSelected(true);

        radioInfoView = findViewById(R.id.radio_info);

        recordStateView = findViewById(R.id.record_state);
        recordStateWrapper = findViewById(R.id.record_state_wrapper);
        recordChronometer = findViewById(R.id.record_chronometer);

        playButton = findViewById(R.id.playBtn);
        playButton.setOnClickListener(this::onPlayClick);

        stopButton = findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(this::onStopClick);

        nextButton = findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(this::onNextClick);

        previousButton = findViewById(R.id.previousBtn);
        previousButton.setOnClickListener(this::onPreviousClick);

        recordButton = findViewById(R.id.recordBtn);
        recordButton.setOnClickListener(this::onRecordClick);

        swipeRefreshLayout = findViewById(R.id.radiosListWrapper);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(R.color.colorPrimaryDark, R.color.dark_gray);
        // setColorSchemeResources replaces the scheme set on the line before, so these three
        // resources are the colors the refresh spinner uses.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.dark_gray);

        // Use a linear layout manager
        radiosList = findViewById(R.id.radiosList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        radiosList.setLayoutManager(layoutManager);

        // drag & drop of the radios list
        dragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only after a long press, never from a plain move, so normal scrolling and
        // item clicks are left alone. Expanding the search view also turns the long press off.
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {

            @Override
            public void onItemDragStarted(int itemPosition) {
                // Pull-to-refresh is turned off for the whole drag, so a downward drag near the
                // top cannot start a refresh.
                radiosList.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // disable pull-to-refresh during drag & drop
                swipeRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                radiosList.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // Same rule as in onScrolled: refresh is allowed only when the first fully visible
                // item is at position 0, or at -1 when no item is fully visible, no drag is
                // running and the search view is not shown.
                int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                swipeRefreshLayout.setEnabled(
                        currentPosition <= 0 &&
                                !dragDropManager.isDragging() &&
                                (searchView == null || !searchView.isShown()));

                //update channels order
                List<Station> stations = radiosAdapter.getItems();
                Station current;
                // Each station gets its index in the adapter's current list, so the first gets 0,
                // the second gets 1, and so on.
                for (int i = 0, size = stations.size(); i < size; i++) {
                    current = stations.get(i);
                    // Each station's list position is written through setPosition, in display
                    // order, after a drag ends. That order reaches the database when onStop calls
                    // persistRadios.
                    current.setPosition(i);
                }

            }

            @Override
            public void onItemDragMoveDistanceUpdated(int fromPosition, int toPosition) {
            }

        });

        // Reads every stored station on the main thread. The application keeps the full list, and
        // the adapter gets either that list or the application's active stations.
        List<Station> radios = SqliteRadioRepository.INSTANCE.getAllRadios(this);
        application.setRadios(radios);
        List<Station> displayed;
        if (AlarmPreferences.getDisplayOnlyFavorite(this)) {
            displayed = application.getActiveRadios();
        } else {
            displayed = radios;
        }
        // The activity is passed both as the context and as the listener that receives
        // onItemClick.
        radiosAdapter = new RadioRecyclerAdapter(this, displayed, this);
        // The view gets the adapter returned by dragDropManager, not radiosAdapter itself. Data
        // changes are still made on radiosAdapter.
        final RecyclerView.Adapter wrappedAdapter = dragDropManager.createWrappedAdapter(radiosAdapter);

        radiosList.setAdapter(wrappedAdapter);

        // must be call after set the adapter
        dragDropManager.attachRecyclerView(radiosList);

        // disable pull-to-refresh when scrolling down
        RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Checked on every scroll, so refresh is turned back on only after the user
                // scrolls back to the top.
                int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                swipeRefreshLayout.setEnabled(
                        currentPosition <= 0 &&
                                !dragDropManager.isDragging() &&
                                (searchView == null || !searchView.isShown()));
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        radiosList.addOnScrollListener(mOnScrollListener);

        // set divider
        radiosList.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. radioService is assigned only
     * once the connection arrives.
     */
    private void bindRadioService() {
        radioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder binder) {
                RadioService.LocalBinder service = (RadioService.LocalBinder) binder;
                radioService = service.getService();
                radioBound = true;
                // Registering the listener here means player state, metadata and station changes
                // reach this activity only after the bind completes.
                radioService.setListener(RadioActivity.this);

                // Playback starts on connect only when the launching intent has extras and the
                // "start" flag is true. Bundle.getBoolean returns false when the key is missing.
                boolean startPlayback = getIntent().getExtras() != null &&
                        getIntent().getExtras().getBoolean("start");
                if (startPlayback) {
                    Serializable serializable = getIntent().getExtras().getSerializable("radioNumber");
                    if (serializable != null) {
                        // The extra is cast to Integer. This path calls startPlayback directly, so
                        // it does not count toward the interstitial and never shows an ad.
                        int radioNumber = (Integer) serializable;
                        currentRadio = application.getRadio(radioNumber);
                        startPlayback();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; the radioService field keeps its last value.
                radioBound = false;
            }
        };
        Intent intent = new Intent(this, RadioService.class);
        bindService(intent, radioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * One connection object is built and reused for every record bind. Recording starts as soon as
     * the bind requested in startRecording connects.
     */
    private void initRecordServiceConnection() {
        recordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder binder) {
                RecordService.LocalBinder service = (RecordService.LocalBinder) binder;
                recordService = service.getService();
                recordBound = true;
                recordService.setListener(RadioActivity.this);

                recordService.startRecording();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                recordBound = false;
            }
        };
    }

    /**
     * Pauses when the service reports playing and resumes otherwise. A running recording is ended
     * first, so pausing also ends the recording.
     */
    private void onPlayClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (recording) {
                stopRecording();
            }
            if (radioService.isPlaying()) {
                radioService.pause();
            } else {
                radioService.play();
            }
        }
    }

    /**
     * Ends any recording, then stops the service. currentRadio is kept, so play can start it
     * again.
     */
    private void onStopClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (recording) {
                stopRecording();
            }
            radioService.stop();
        }
    }

    /**
     * The next station comes from the application, limited to favorites when that preference is
     * set. A null result leaves playback unchanged. Otherwise the choice goes through playRadio,
     * so it counts toward the interstitial.
     */
    private void onNextClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (recording) {
                stopRecording();
            }

            boolean onlyFavorites = AlarmPreferences.getDisplayOnlyFavorite(this);
            Station nextRadio = application.getNextRadio(currentRadio, onlyFavorites);
            if (nextRadio != null) {
                playRadio(nextRadio);
            }
        }
    }

    /**
     * Mirror of onNextClick, asking the application for the previous station instead.
     */
    private void onPreviousClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (recording) {
                stopRecording();
            }

            boolean onlyFavorites = AlarmPreferences.getDisplayOnlyFavorite(this);
            Station previousRadio = application.getPreviousRadio(currentRadio, onlyFavorites);
            if (previousRadio != null) {
                playRadio(previousRadio);
            }
        }
    }

    private void onRecordClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        toggleRecording();
    }

    /**
     * With the storage permission granted, a click flips between starting and stopping a recording
     * when a station is chosen. Without it, the permission is requested, and a grant later calls
     * startRecording from onRequestPermissionsResult.
     */
    private void toggleRecording() {
        // Check whether the permission is already granted or not.
        final int permissionCheck = ContextCompat
                .checkSelfPermission(RadioActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            //Permission is granted. Continue the action or workflow in your app.
            Log.i("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission is available. Starting recording.");

            // Start stop recording
            if (currentRadio != null) {
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }

        } else {

            //Permission is missing and must be requested.
            requestStoragePermission();
        }
    }

    /**
     * The old stream info is cleared before switching, so the previous station's title is not
     * shown while the new one connects.
     */
    private void startPlayback() {
        clearMetadata();
        radioService.setStation(currentRadio);
        radioService.play();
    }

    /**
     * Cancel only closes the dialog. Minimize sends the task to the back and leaves playback
     * running. Exit sends the "action_close" action to RadioService, finishes this activity and
     * opens the home screen.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.app_exit_confirmation_message));
        builder.setNegativeButton(getString(R.string.action_cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(getString(R.string.action_minimize_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(RadioActivity.this, getString(R.string.app_minimize_message), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                moveTaskToBack(false);
            }
        });

        builder.setPositiveButton(getString(R.string.action_exit_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_done_message), Toast.LENGTH_SHORT).show();

                final Intent intent = new Intent(RadioActivity.this, RadioService.class);
                intent.setAction("action_close");
                // The service receives the close request as a start command carrying this action,
                // not through the bound connection.
                startService(intent);

                RadioActivity.this.finish();

                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        });
        builder.create().show();
    }

    /**
     * The check reads radioPlayCount before incrementing it. With a remote value of 3 the counts
     * 0, 1, 2, 3, 4 give remainders 0, 1, 2, 0, 1, so the second and fifth plays show the ad if
     * one is loaded. With a value of 1 the remainder is always 0 and no ad is shown. With 0, the
     * long modulo throws ArithmeticException.
     */
    private void playRadio(Station station) {
        currentRadio = station;

        long nbr_played_radios_interstitial = remoteConfig.getLong("nbr_played_radios_interstitial");
        if (radioPlayCount++ % nbr_played_radios_interstitial == 1 && interstitialAd.isLoaded()) {
            // show AD
            interstitialAd.show();
        } else {
            // When no ad is shown, a new load is started unless one is already loading or waiting,
            // and playback starts at once.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                loadInterstitialAd();
            }
            startPlayback();
        }
    }

    /**
     * Errors thrown by loadAd are logged and not rethrown, so setup and playRadio carry on without
     * an ad.
     */
    private void loadInterstitialAd() {
        AdRequest request = AppUtils.buildAdRequest();
        try {
            interstitialAd.loadAd(request);
        } catch (Exception e) {
            Log.e("== RadioActivity ->", "Error when loading the Interstitial Ad: " + e.getMessage());
        }
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestStoragePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(RadioActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(swipeRefreshLayout, "WRITE_EXTERNAL_STORAGE access is required to start recording.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(RadioActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                }
            }).show();
        } else {
            Log.e("== RadioActivity ->", "Permission is not available. Requesting WRITE_EXTERNAL_STORAGE permission.");
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(RadioActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }
    }

    /**
     * Recording is allowed only while the service reports playing. The chosen station goes to
     * RecordService as the "radio" extra, and the recording itself starts in the connection's
     * onServiceConnected.
     */
    private void startRecording() {
        if (radioService.isPlaying()) {
            recording = true;
            Intent intent = new Intent(this, RecordService.class);
            intent.putExtra("radio", currentRadio);
            bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(RadioActivity.this, getString(R.string.media_player_state_record_no_radio_playing), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        // Unbinding is done whenever a bind was requested, also before it connected, so a pending
        // connection never arrives to start recording; unbinding an unbound connection throws.
        if (recording) {
            unbindService(recordServiceConnection);
            recordBound = false;
        }
        recording = false;
    }

    private void clearMetadata() {
        metadata = null;
        updateMetadataView();
    }

    /**
     * Only the first entry of each Metadata is read. The RadioInfo is created lazily and its
     * fields build up across calls until clearMetadata runs, so a name and genre from ICY headers
     * can be shown together with a later ICY title.
     */
    private void handleMetadata(Metadata metada) {
        if (metada != null && metada.length() != 0) {
            if (metadata == null) {
                metadata = new RadioInfo();
            }
            Metadata.Entry entry = metada.get(0);
            if (entry instanceof IcyHeaders) {
                // cast & read ICY headers info
                IcyHeaders icyHeaders = (IcyHeaders) entry;
                metadata.setName(icyHeaders.name);
                metadata.setGenre(icyHeaders.genre);
                metadata.setBitrate(icyHeaders.bitrate);
            } else if (entry instanceof IcyInfo) {
                // cast & read ICY stream info
                IcyInfo icyInfo = (IcyInfo) entry;
                metadata.setTitle(icyInfo.title);
            } else if (entry instanceof HlsTrackMetadataEntry) {
                // cast & read HLS track metadata info
                HlsTrackMetadataEntry trackEntry = (HlsTrackMetadataEntry) entry;
                metadata.setTitle(trackEntry.name);
                // variantInfos may be null; the bitrate is taken from the first variant only when
                // the list has at least one entry, and the average bitrate is cast to int.
                boolean isList = trackEntry.variantInfos != null;
                if (isList && !trackEntry.variantInfos.isEmpty()) {
                    HlsTrackMetadataEntry.VariantInfo variantInfo = trackEntry.variantInfos.get(0);
                    metadata.setBitrate((int) variantInfo.averageBitrate);
                }
            } else if (entry instanceof TextInformationFrame) {
                // ID3 frames are accepted but not displayed
            } else if (entry instanceof UrlLinkFrame) {
            } else {
                // An unknown entry type blanks the title, so the genre, name or bitrate, if any,
                // is shown instead.
                Log.e("== RadioActivity ->", "--------> Not supported Metadata class: " + entry.getClass().getSimpleName());
                // set empty title
                metadata.setTitle("");
            }
            updateMetadataView();
        }
    }


    /**
     * BUFFERING and READY with playWhenReady show the pause icon. IDLE, ENDED and paused READY
     * show the play icon, and IDLE and ENDED also clear the stream info. The state text is the
     * station name followed by two spaces and the state text in brackets.
     */
    private void updatePlayState(Station station, boolean playWhenReady, int playbackState) {

        // Update button visibility
        switch (playbackState) {
            case Player.STATE_IDLE:
                playButton.setBackgroundResource(R.drawable.btn_play);
                clearMetadata();
                break;
            case Player.STATE_BUFFERING:
                playButton.setBackgroundResource(R.drawable.btn_pause);
                break;
            case Player.STATE_READY:
                if (playWhenReady) {
                    playButton.setBackgroundResource(R.drawable.btn_pause);
                } else {
                    playButton.setBackgroundResource(R.drawable.btn_play);
                }
                break;
            case Player.STATE_ENDED:
                playButton.setBackgroundResource(R.drawable.btn_play);
                clearMetadata();
                break;
            default:
                break;
        }

        // Update text state
        String text = station.getName() + "  [" + AppUtils.getPlayerStateText(this, playWhenReady, playbackState) + "]";
        radioStateView.setText(text);

    }


    /**
     * With title empty, genre "Jazz" and bitrate 128, the text is "Jazz - 128 Kbits/s". A bitrate
     * of exactly 1000 stays in the Kbits branch, because only values above 1000 are divided by
     * 1000 and labelled Mbits/s. When nothing is known, the view is hidden and emptied.
     */
    private void updateMetadataView() {
        if (metadata != null) {

            StringBuilder sb = new StringBuilder();
            // Only one text is shown, chosen in the order title, then genre, then name. The first
            // non-empty one wins.
            if (metadata.getTitle() != null && metadata.getTitle().length() != 0) {
                sb.append(metadata.getTitle());
            } else if (metadata.getGenre() != null && metadata.getGenre().length() != 0) {
                sb.append(metadata.getGenre());
            } else if (metadata.getName() != null && metadata.getName().length() != 0) {
                sb.append(metadata.getName());
            }

            // A zero bitrate means no rate is known, so the rate suffix and its separator are left
            // out.
            if (metadata.getBitrate() != 0) {
                if (sb.length() != 0) {
                    sb.append(" - ");
                }
                if (metadata.getBitrate() > 1000) {
                    sb.append(metadata.getBitrate() / 1000);
                    sb.append(" Mbits/s");
                } else {
                    sb.append(metadata.getBitrate());
                    sb.append(" Kbits/s");
                }
            }

            // valid value
            if (sb.length() != 0) {
                radioInfoView.setVisibility(View.VISIBLE);
                radioInfoView.setText(sb.toString());
            } else {
                radioInfoView.setVisibility(View.GONE);
                radioInfoView.setText("");
            }
        } else {
            radioInfoView.setVisibility(View.GONE);
            radioInfoView.setText("");
        }
    }

    /**
     * Saves the application's full station list, not just the displayed one, on a background
     * thread. It runs on every onStop.
     */
    private void persistRadios() {
        PersistRadiosTask task = new PersistRadiosTask(this, application.getRadios());
        task.execute();
    }


    // RadioService.ServiceListener -----------------------------------------------------

    @Override
    public void onStationChanged(Station station) {
        currentRadio = station;
        radiosAdapter.setSelectedItem(currentRadio);
        radiosList.scrollToPosition(radiosAdapter.getSelectedPosition());
    }

    @Override
    public void onPlaybackStateChanged(Station station, boolean playWhenReady, int playbackState) {
        updatePlayState(station, playWhenReady, playbackState);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        handleMetadata(metadata);
    }

    /**
     * Errors are only logged, and a null message is skipped. The play button and state text follow
     * from the state callbacks.
     */
    @Override
    public void onPlayerError(Exception e) {
        String msg = e.getLocalizedMessage();
        if (msg != null) {
            Log.e("== RadioActivity ->", "=== onError: " + msg);
        }
    }

    // RecordService.RecordListener -----------------------------------------------------

    @Override
    public void onStart(Record record) {
        // The base is set to the current elapsed time, so the chronometer counts up from zero for
        // each recording.
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordChronometer.setVisibility(View.VISIBLE);
        recordChronometer.start();

        recordStateWrapper.setVisibility(View.VISIBLE);
        recordStateView.setText(getString(R.string.media_player_state_record_starting));

        recordButton.setPressed(true);
    }

    @Override
    public void onSaving(Record record) {
        // The chronometer is stopped and hidden while the file is saved; the banner stays up with
        // the saving text.
        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        recordStateView.setText(getString(R.string.media_player_state_record_saving));
    }

    @Override
    public void onFinish(Record record) {
        // The pressed look set in onStart is cleared, and the finished text stays for two seconds
        // before the banner hides.
        recordButton.setPressed(false);
        recordStateView.setText(getString(R.string.media_player_state_record_finished));
        hideRecordStateDelayed();
    }

    @Override
    public void onAbort(Record record) {
        // Cleans up the same way as onSaving and onFinish combined, showing the error text before
        // the delayed hide.
        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        recordButton.setPressed(false);
        recordStateView.setText(getString(R.string.media_player_state_record_error));
        hideRecordStateDelayed();
    }

    private void hideRecordStateDelayed() {
        // Delay in milliseconds. A second post before the first runs adds another run of the same
        // runnable, and both simply hide the banner.
        handler.postDelayed(hideRecordStateRunnable, 2000);
    }

    // RadioRecyclerAdapter.OnItemActionListener -----------------------------------------

    @Override
    public void onItemClick(Station station) {
        // A click plays the station unless autoPlayBlocked is set, and any recording is stopped
        // first.
        if (!autoPlayBlocked) {
            if (recording) {
                stopRecording();
            }
            // The clicked station goes through playRadio, so it counts toward the interstitial.
            playRadio(station);
        }
    }

    // LoadRadiosTask.LoadCallback -----------------------------------------

    @Override
    public void onLoadStarted() {
        // Shows the refresh spinner and a toast while the task runs.
        swipeRefreshLayout.setRefreshing(true);
        Toast.makeText(this, getString(R.string.app_radios_update_title), Toast.LENGTH_SHORT).show();
        // Set update date one hour back
        long timeOffset = 3600000L;
        AlarmPreferences.setLastUpdateDate(this, AlarmPreferences.getLastUpdateDate(this) - timeOffset);
    }

    @Override
    public void onLoadFinished(List<Station> radios) {
        // A null or empty result counts as failure and leaves both the application and the adapter
        // lists unchanged. The spinner is stopped in both cases.
        if (radios == null || radios.isEmpty()) {
            Toast.makeText(this, getString(R.string.app_radios_update_done_ko), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.app_radios_update_done_ok, radios.size()), Toast.LENGTH_SHORT).show();

            //persist new radios
            application.setRadios(radios);

            List<Station> displayed;
            if (AlarmPreferences.getDisplayOnlyFavorite(this)) {
                displayed = application.getActiveRadios();
            } else {
                displayed = radios;
            }

            radiosAdapter.clearItems();
            // The adapter list is rebuilt in place instead of replaced, so the adapter wrapped by
            // dragDropManager stays the same instance.
            for (Station station : displayed) {
                radiosAdapter.addItem(station);
            }
            radiosAdapter.notifyDataSetChanged();
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    // -----------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always asks through the exit dialog.
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // application is assigned before initViews, which stores the loaded stations in it. The ad
        // is created before any station can be played, since playRadio reads interstitialAd.
        super.onCreate(savedInstanceState);

        application = (MainApplication) getApplication();

        setupRemoteConfig();

        setupInterstitialAd();

        initViews();

        bindRadioService();

        initRecordServiceConnection();

        //  audio noisy intent: headphones disconnect
        audioNoisyReceiver = new RadioIntentReceiver();
        // Registered once per creation and unregistered in onDestroy, so the two calls stay
        // paired.
        registerReceiver(audioNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favorite item's check mark is set from the saved preference, so it matches the list
        // that initViews built.
        getMenuInflater().inflate(R.menu.menu, menu);

        // set "Favorite" checkbox
        boolean favorite = AlarmPreferences.getDisplayOnlyFavorite(this);
        menu.findItem(R.id.favorite).setChecked(favorite);

        // search view
        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view brings back the banner ad from the base class and
                // turns long-press drag back on.
                adView.setVisibility(View.VISIBLE);
                dragDropManager.setInitiateOnLongPress(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While searching, the banner is hidden and drag is off, so a long press on a
                // filtered row cannot reorder stations.
                adView.setVisibility(View.GONE);
                dragDropManager.setInitiateOnLongPress(false);
                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the search view; filtering is already
                // done as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Called when the action bar search text has changed. Update the
                // search filter.
                radiosAdapter.getFilter().filter(newText);
                // Each text change filters the adapter at once, and an empty query goes to the
                // filter as well.
                return false;
            }

        });
        return true;
    }

    @Override
    public void onDestroy() {
        // A recording ends with its screen, so the record service is not left bound.
        stopRecording();
        if (radioBound) {
            unbindService(radioServiceConnection);
            radioBound = false;
        }

        // The listener is removed before the reference is dropped, so a late ad callback cannot
        // call back into this finished activity.
        interstitialAd.setAdListener(null);
        interstitialAd = null;
        unregisterReceiver(audioNoisyReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the favorites preference and rebuilds the adapter from either all stations or the
        // active ones. The current station is selected again because clearing the adapter drops
        // the selection.
        if (item.getItemId() == R.id.favorite) {
            List<Station> displayed;
            if (item.isChecked()) {
                item.setChecked(false);
                displayed = application.getRadios();
                AlarmPreferences.setDisplayOnlyFavorite(this, false);
            } else {
                item.setChecked(true);
                displayed = application.getActiveRadios();
                AlarmPreferences.setDisplayOnlyFavorite(this, true);
            }

            radiosAdapter.clearItems();
            for (Station station : displayed) {
                radiosAdapter.addItem(station);
            }
            radiosAdapter.notifyDataSetChanged();

            if (currentRadio != null) {
                radiosAdapter.setSelectedItem(currentRadio);
            }
            return true;
        }

        if (item.getItemId() == R.id.refresh) {
            onRefresh();
            return true;
        }

        if (item.getItemId() == R.id.about) {
            ActivityLauncher.startActivityClearTop(this, AboutActivity.class);
            return true;
        }

        if (item.getItemId() == R.id.share) {
            AppUtils.shareApp(this);
            return true;
        }

        if (item.getItemId() == R.id.exit) {
            showExitDialog();
            // Returns false after showing the dialog; the other items return true once handled.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The task gets the application's current stations, and it reports back through
        // onLoadStarted and onLoadFinished on this activity.
        LoadRadiosTask task = new LoadRadiosTask(this, this);
        task.execute(application.getRadios());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 123 matches both requests made in requestStoragePermission. An empty
            // grantResults, as when the request is cancelled, is treated as a denial.
            case 123:
                // Request for WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Start recording
                    Log.i("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was granted.");
                    // Calls startRecording directly, skipping toggleRecording's checks;
                    // startRecording still requires the service to be playing.
                    startRecording();
                } else {
                    // Permission request was denied.
                    Log.e("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was denied.");
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a pending banner hide so it does not run while the screen is stopped, then saves
        // the station order on every stop.
        handler.removeCallbacks(hideRecordStateRunnable);
        persistRadios();
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_radio;
    }

    //-----------------------------------------------------------------------------------
    //  background task

    private static class PersistRadiosTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> contextRef;
        private List<Station> radios;

        PersistRadiosTask(Context context, List<Station> radios) {
            this.contextRef = new WeakReference<>(context);
            this.radios = radios;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The list passed in is shared with application, so it holds the order written through
            // setPosition.
            int count = SqliteRadioRepository.INSTANCE.updateRadios(contextRef.get(), radios);
            Log.d("== RadioActivity ->", count + " stations persisted");
            return null;
        }
    }

}
