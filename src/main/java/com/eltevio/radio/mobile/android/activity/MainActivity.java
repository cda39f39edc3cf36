/*
 * Launch screen that loads the stations before anything else. onCreate starts a LoadRadiosTask,
 * whose callbacks show progress and then either open RadioActivity and finish, or reveal a button
 * that starts another task. Separately, every onResume asks Play Core for update info. It starts
 * an immediate update flow when an update is available and allowed, or when a developer-triggered
 * update is in progress. The result of that flow returns in onActivityResult under
 * updateRequestCode.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.task.LoadRadiosTask;
import com.myradio.android.iraq.R;

import java.util.List;

/**
 * First activity. Loads radios and starts RadioActivity once they have been loaded.
 * Otherwise, shows a button to try loading again.
 */
public class MainActivity extends Activity implements LoadRadiosTask.LoadCallback<List<Station>> {

    private ProgressBar progressBar;
    private TextView messageView;
    private Button updateButton;
    private AppUpdateManager appUpdateManager;
    /**
     * The request code that onActivityResult matches to recognise the result of the update flow.
     */
    private int updateRequestCode = 12345;

    private void checkForUpdate() {
        // A new manager is created on every resume and replaces the field.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        // Requests the update information.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(appUpdateInfo));
    }

    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        try {
            // Needs both an available update and permission for the IMMEDIATE type, which runs a
            // full-screen update that blocks the app until it is done.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        this.updateRequestCode);

            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // Resumes an immediate update that was already started, so coming back to the
                // screen returns the user to it.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        this.updateRequestCode);
            }
        } catch (IntentSender.SendIntentException e) {
            // A failure to start the flow is only printed, and station loading carries on.
            e.printStackTrace();
        }
    }

    private void onUpdateClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Retries loading; the result arrives through onLoadStarted and onLoadFinished.
        new LoadRadiosTask(this, this).execute();
    }

    private void openRadioActivity() {
        // Launches radio activity.
        startActivity(new Intent(this, RadioActivity.class));
        // Finishing removes the loading screen, so going back from RadioActivity does not return
        // here.
        finish();
    }

    @Override
    public void onLoadStarted() {
        // Improves user experience displaying progression to user.
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.app_radios_update_title));
    }

    @Override
    public void onLoadFinished(List<Station> radios) {
        // Only navigates to radio activity if at least one radio could be loaded.
        if ((radios != null) && !radios.isEmpty()) {
            updateButton.setVisibility(View.GONE);
            // The success message is formatted with the number of stations loaded.
            messageView.setText(getString(R.string.app_radios_update_done_ok, radios.size()));

            // Opens main activity to start using radio.
            openRadioActivity();
        } else {
            updateButton.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.app_radios_update_done_ko));
        }

        // The progress bar is hidden in both outcomes.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == updateRequestCode) {
            // A non-OK result, such as a cancelled update, is only logged and the app keeps
            // running.
            if (resultCode != RESULT_OK) {
                Log.i("", "Update flow failed! Result code: " + resultCode);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("== MainActivity - ", "=== onCreate() => " + toString());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progress);
        messageView = findViewById(R.id.message);
        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(v -> onUpdateClick(v));

        // Starts loading available radios.
        new LoadRadiosTask(this, this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from an update flow, so an unfinished update
        // is offered again.
        checkForUpdate();
    }
}
