/*
 * Lets the user pick a sleep-timer length from a radio group, saves it through AlarmPreferences,
 * and on save starts a countdown that shows the remaining time; when the countdown ends it resets
 * the saved duration, sends a close action to RadioService, finishes the task and exits the
 * process. The selection, the countdown and the two views are static, so a running countdown
 * outlives the activity instance that started it and writes to the views assigned by the latest
 * onCreate. Radio buttons map to DURATIONS_MS by child index, so the group's children must follow
 * the array's order.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.myradio.android.iraq.R;

import java.text.MessageFormat;

public class SleepTimerActivity extends BaseDrawerActivity {
    /**
     * Index 0 (-1) means no timer; the rest are 15, 30, 60 and 90 minutes in milliseconds, e.g. 30
     * * 60 * 1000 = 1,800,000.
     */
    private static final int[] DURATIONS_MS = {-1, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 90 * 60 * 1000};
    private Button cancelButton;
    private Button saveButton;
    private static TextView remainingView;
    private static RadioGroup durationGroup;

    /**
     * At most one countdown is kept; onSaveClick cancels the old one before it starts a new one.
     */
    private static CountDownTimer countDownTimer;
    private static int selectedDurationMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("--- SleepTimerActivity", this.toString());

        super.onCreate(savedInstanceState);

        selectedDurationMs = AlarmPreferences.getSleepDuration(this);

        remainingView = this.findViewById(R.id.timerRemaining);
        durationGroup = this.findViewById(R.id.timerDurations);
        // The Radio Group Listener to get the Selected RadioButton
        durationGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Get the selected (Checked) RadioButton from the Time Options Group
            RadioButton selectedRadio = durationGroup.findViewById(checkedId);
            // Get the Index of the selected radio button into the Time Options Group
            int selectedIndex = durationGroup.indexOfChild(selectedRadio);
            // Get the Time in Ms
            selectedDurationMs = DURATIONS_MS[selectedIndex];
        });
        // Set the default selection
        int defaultRadioIndex = indexOfDuration(selectedDurationMs);
        RadioButton defaultRadio = (RadioButton) durationGroup.getChildAt(defaultRadioIndex);
        // check() fires the listener set above, which writes the value for that index back into
        // selectedDurationMs.
        durationGroup.check(defaultRadio.getId());

        // On cancel click event
        cancelButton = this.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> SleepTimerActivity.this.onCancelClick(v));

        // On save click event
        saveButton = this.findViewById(R.id.save);
        saveButton.setOnClickListener(v -> SleepTimerActivity.this.onSaveClick(v));
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including after cancel or save, and reports the in-memory
        // selection; e.g. 3,600,000 / 60,000 gives 60 for the message.
        if (selectedDurationMs == DURATIONS_MS[0]) {
            // display a message to tell the timer is not set
            Toast.makeText(this, getString(R.string.sleep_timer_disabled_message), Toast.LENGTH_SHORT).show();
        } else {
            // display a message to tell the selected timer is set
            String msg = MessageFormat.format(getString(R.string.sleep_timer_enabled_message),
                    selectedDurationMs / (60 * 1000));
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }


        super.onPause();
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_menu_sleep_timer_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sleep_timer;
    }

    /**
     * Returns the first index whose value equals the duration, or -1 if none matches; the result
     * == -1 test keeps the first match.
     */
    private int indexOfDuration(int duration) {
        int result = -1;
        for (int i = 0; i < DURATIONS_MS.length; i++) {
            if (result == -1 && DURATIONS_MS[i] == duration) {
                result = i;
            }
        }

        return result;
    }


    /**
     * On Cancel Click Event
     */
    private void onCancelClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Drops the unsaved choice by reloading the stored value, so the pause message shows the
        // saved setting.
        selectedDurationMs = AlarmPreferences.getSleepDuration(this);
        this.onBackPressed();
    }

    /**
     * On Save Click Event
     */
    private void onSaveClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Cancelling first keeps an earlier countdown from also firing its finish step.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (selectedDurationMs != DURATIONS_MS[0]) {
            // Ticks every second; for 15 minutes it counts down from 900,000 ms, shown through
            // AppUtils.formatDuration.
            countDownTimer = new CountDownTimer(selectedDurationMs, 1000) {

                public void onTick(long millisUntilFinished) {
                    remainingView.setText(AppUtils.formatDuration(millisUntilFinished));
                }

                public void onFinish() {
                    // Reset the selected duration
                    selectedDurationMs = DURATIONS_MS[0];
                    // Stores -1 so the screen opens with the no-timer option after the timer has
                    // fired.
                    AlarmPreferences.setSleepDuration(SleepTimerActivity.this, selectedDurationMs);
                    remainingView.setText("");

                    // Select again the Default Time Option from the RadioGroup
                    int defaultRadioIndex = indexOfDuration(selectedDurationMs);
                    RadioButton defaultRadio = (RadioButton) durationGroup.getChildAt(defaultRadioIndex);
                    durationGroup.check(defaultRadio.getId());

                    // Display a message
                    Toast.makeText(SleepTimerActivity.this, getString(R.string.sleep_timer_stop_message), Toast.LENGTH_SHORT).show();

                    // Send the close action to the Radio Service
                    Intent radioIntent = new Intent(SleepTimerActivity.this, RadioService.class);
                    radioIntent.setAction("action_close");
                    startService(radioIntent);

                    // Close the App
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        finishAffinity();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                    System.exit(0);
                }
            }.start();
        }

        // Saved even when it is -1, so saving the first option turns the timer off, and any
        // earlier countdown was cancelled above.
        AlarmPreferences.setSleepDuration(this, selectedDurationMs);
        this.onBackPressed();
    }
}
