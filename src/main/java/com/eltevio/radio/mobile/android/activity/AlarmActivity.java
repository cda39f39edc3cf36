/*
 * Edits and schedules one radio alarm. onCreate loads the stored settings from AlarmPreferences
 * into fields, shows them, and prepares four dialogs whose listener callbacks update those fields
 * and labels. Nothing is stored until Save, which writes every field and then calls scheduleAlarm
 * to set or cancel an AlarmManager broadcast to AlarmReceiver. Cancel reloads the stored enabled
 * flag so that the onPause toast reports what is actually saved. Day arrays use indexes 0 to 6 for
 * Monday to Sunday, which matches the order of the name arrays and the preference indexes.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.dialog.RadioPickerDialog;
import com.eltevio.radio.mobile.android.dialog.RepeatDaysDialog;
import com.eltevio.radio.mobile.android.dialog.TimePickerFragment;
import com.eltevio.radio.mobile.android.dialog.VolumeDialog;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.receiver.AlarmReceiver;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

/**
 * Radio alarm.
 */
public class AlarmActivity extends BaseDrawerActivity
        implements RadioPickerDialog.RadioSelectedListener, RepeatDaysDialog.RepeatDaysListener,
        TimePickerFragment.TimeSetListener, VolumeDialog.VolumeListener {

    /**
     * Static and filled only while still null, so the strings from the first onCreate stay in use
     * for the life of the process, even if the language changes later.
     */
    public static CharSequence[] fullDayNames;
    public static CharSequence[] shortDayNames;
    private CheckBox enabledCheckBox;
    private LinearLayout radioSelector;
    private LinearLayout timeSelector;
    private LinearLayout repeatSelector;
    private LinearLayout volumeSelector;
    private ImageView radioLogoView;
    private TextView radioNameView;
    private TextView timeView;
    private TextView repeatView;
    private TextView volumeView;
    private Button cancelButton;
    private Button saveButton;
    private RadioPickerDialog radioPicker;
    private RepeatDaysDialog repeatPicker;
    private TimePickerFragment timePicker;
    private VolumeDialog volumePicker;
    /**
     * May be null when the stored radio number matches no station. Save then writes nothing.
     */
    private Station selectedRadio;
    private int hour;
    private int minute;
    private int volume;
    private boolean[] repeatDays;
    /**
     * Working copy from the checkbox. It is written to preferences only on Save.
     */
    private boolean alarmEnabled;
    private AlarmManager alarmManager;

    private void onCancelClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Throws away an unsaved checkbox change so the onPause toast describes the stored state.
        alarmEnabled = AlarmPreferences.isAlarmEnabled(this);
        onBackPressed();
    }

    private void onSaveClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Saves all alarm parameters into the preferences.
        if (selectedRadio != null) {
            // When no radio is selected, no setting is saved and nothing is scheduled. The screen
            // just closes.
            AlarmPreferences.setAlarmEnabled(this, alarmEnabled);
            AlarmPreferences.setAlarmRadioNumber(this, selectedRadio.getNumber());
            AlarmPreferences.setAlarmHour(this, hour);
            AlarmPreferences.setAlarmMinute(this, minute);
            AlarmPreferences.setAlarmVolume(this, volume);

            for (int index = 0; index < repeatDays.length; index++) {
                // Each day is stored under its own index, so the order must stay Monday at 0
                // through Sunday at 6.
                AlarmPreferences.setDayEnabled(this, repeatDays[index], index);
            }

            scheduleAlarm();
        }

        onBackPressed();
    }

    private void scheduleAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);

        // Passes the repeat days to the receiver and checks whether any day repeats.
        boolean hasRepeat = false;

        for (int i = 0; i < repeatDays.length; i++) {
            // Each day flag travels as an extra from alarm_day_0 to alarm_day_6 for the receiver.
            intent.putExtra("alarm_day_" + i, repeatDays[i]);
            hasRepeat = hasRepeat || repeatDays[i];
        }

        // Request code 0 and the same component make this the same PendingIntent on every call,
        // because intent matching ignores extras. FLAG_UPDATE_CURRENT replaces its extras, so a
        // new schedule overrides the old one and cancel can find it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmEnabled) {
            // Schedules the alarm at the chosen time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Seconds are cleared but milliseconds are not, so the trigger can fall up to 999 ms
            // after the minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            // A time already passed today rings tomorrow, not at once.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (hasRepeat) {
                // Repeats every 24 hours from the first trigger, on every day. The chosen days
                // travel only as the extras above.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                intent.putExtra("no_repeat", true);
                // Changes only the extras, so this is the same PendingIntent now carrying
                // no_repeat, and it can be cancelled the same way.
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent2);
            }
        } else {
            // Intent matching finds the alarm set by either branch above.
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_menu_alarm_title;
    }

    /**
     * Appends each checked short day name followed by ". ". With Monday and Friday checked, the
     * result is the Monday short name, ". ", the Friday short name, ". ", trailing space included.
     * With no day checked, the label is returned. Needs shortDayNames filled and at most 7
     * entries.
     */
    private static String formatRepeatDays(boolean[] repeatDays, String noRepeatLabel) {
        StringBuilder sb = new StringBuilder();

        for (int index = 0; index < repeatDays.length; index++) {
            if (repeatDays[index]) {
                sb.append(shortDayNames[index]).append(". ");
            }
        }

        return sb.length() == 0 ? noRepeatLabel : sb.toString();
    }

    private void onAlarmEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Only updates the field. Nothing is saved or scheduled until Save.
        alarmEnabled = isChecked;
    }

    private void onRadioSelectorClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        radioPicker.show(getSupportFragmentManager(), "radioPicker");
    }

    private void onTimeSelectorClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Reloads the picker with the current fields, because they may have changed since
        // onCreate.
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    private void onRepeatSelectorClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        repeatPicker.show(getSupportFragmentManager(), "repeatPicker");
    }

    private void onVolumeSelectorClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        volumePicker.show(getSupportFragmentManager(), "volumePicker");
    }

    @Override
    public void onRepeatDaysChanged(boolean[] repeatDays) {
        // Keeps the array passed in by the dialog, and Save writes it.
        this.repeatDays = repeatDays;
        repeatView.setText(formatRepeatDays(repeatDays, getString(R.string.alarm_repeat_none_label)));
    }

    @Override
    public void onVolumeSet(int volume) {
        this.volume = volume;
        volumeView.setText(volume + " %");
    }

    @Override
    public void onRadioSelected(Station radio) {
        // Held until Save. The logo falls back to the headphone image options.
        selectedRadio = radio;

        radioNameView.setText(radio.getName());
        ImageLoader.getInstance().displayImage(radio.getLogo(), radioLogoView, AppUtils.getHeadphoneImageOptions());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the system service for managing alarms.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Filled once per process. The order must match the day indexes used for repeatDays.
        if (fullDayNames == null) {
            fullDayNames = new String[]{
                    getString(R.string.day_monday_full_label),
                    getString(R.string.day_tuesday_full_label),
                    getString(R.string.day_wednesday_full_label),
                    getString(R.string.day_thursday_full_label),
                    getString(R.string.day_friday_full_label),
                    getString(R.string.day_saturday_full_label),
                    getString(R.string.day_sunday_full_label),
            };
        }

        if (shortDayNames == null) {
            shortDayNames = new String[]{
                    getString(R.string.day_monday_short_label),
                    getString(R.string.day_tuesday_short_label),
                    getString(R.string.day_wednesday_short_label),
                    getString(R.string.day_thursday_short_label),
                    getString(R.string.day_friday_short_label),
                    getString(R.string.day_saturday_short_label),
                    getString(R.string.day_sunday_short_label),
            };
        }

        enabledCheckBox = findViewById(R.id.alarmEnabled);
        enabledCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAlarmEnabledChanged(buttonView, isChecked));

        radioNameView = findViewById(R.id.radioName);
        radioLogoView = findViewById(R.id.radioLogo);

        timeView = findViewById(R.id.time);
        repeatView = findViewById(R.id.repeat);
        volumeView = findViewById(R.id.volume);

        radioSelector = findViewById(R.id.radioSelector);
        radioSelector.setOnClickListener(v -> onRadioSelectorClick(v));

        timeSelector = findViewById(R.id.timeSelector);
        timeSelector.setOnClickListener(v -> onTimeSelectorClick(v));

        repeatSelector = findViewById(R.id.repeatSelector);
        repeatSelector.setOnClickListener(v -> onRepeatSelectorClick(v));

        volumeSelector = findViewById(R.id.volumeSelector);
        volumeSelector.setOnClickListener(v -> onVolumeSelectorClick(v));

        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        // Gets the saved alarm information to initialize controls.
        alarmEnabled = AlarmPreferences.isAlarmEnabled(this);
        // getRadio returns null for an unknown number, which leaves the name and logo views at
        // their layout defaults.
        selectedRadio = ((MainApplication) getApplication()).getRadio(AlarmPreferences.getAlarmRadioNumber(this));
        hour = AlarmPreferences.getAlarmHour(this);
        minute = AlarmPreferences.getAlarmMinute(this);
        volume = AlarmPreferences.getAlarmVolume(this);
        // Index i reads the stored flag for day i, Monday through Sunday.
        repeatDays = new boolean[]{
                AlarmPreferences.isDayEnabled(this, 0),
                AlarmPreferences.isDayEnabled(this, 1),
                AlarmPreferences.isDayEnabled(this, 2),
                AlarmPreferences.isDayEnabled(this, 3),
                AlarmPreferences.isDayEnabled(this, 4),
                AlarmPreferences.isDayEnabled(this, 5),
                AlarmPreferences.isDayEnabled(this, 6),
        };

        enabledCheckBox.setChecked(alarmEnabled);

        if (selectedRadio != null) {
            radioNameView.setText(selectedRadio.getName());
            ImageLoader.getInstance().displayImage(selectedRadio.getLogo(), radioLogoView, AppUtils.getHeadphoneImageOptions());
        }

        // Zero-padded, so hour 7 and minute 5 show as "07 : 05".
        timeView.setText(String.format("%02d : %02d", hour, minute));
        volumeView.setText(volume + " %");
        repeatView.setText(formatRepeatDays(repeatDays, getString(R.string.alarm_repeat_none_label)));

        // Prepares dialogs.
        radioPicker = new RadioPickerDialog();
        radioPicker.setListener(this);

        repeatPicker = new RepeatDaysDialog();
        // Preloads the stored days. The radio picker gets no initial selection.
        repeatPicker.setDays(repeatDays);
        repeatPicker.setListener(this);

        timePicker = new TimePickerFragment();
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setListener(this);

        volumePicker = new VolumeDialog();
        volumePicker.setVolume(volume);
        volumePicker.setListener(this);
    }

    @Override
    protected void onPause() {
        // Any pause shows a toast, even without a save; after cancel it tells the stored state.
        if (alarmEnabled) {
            Toast.makeText(this, getString(R.string.alarm_enabled_message), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.alarm_disabled_message), Toast.LENGTH_SHORT).show();
        }

        super.onPause();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Kept only in fields, like the other choices, until Save stores it.
        this.hour = hour;
        this.minute = minute;
        timeView.setText(String.format("%02d : %02d", hour, minute));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alarm;
    }
}
