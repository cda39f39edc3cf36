/*
 * Wraps the platform TimePickerDialog in a fragment that opens at the preset hour and minute and
 * hands the picked time straight to the TimeSetListener. Both fields stay 0 if their setters are
 * not called, so the picker then opens at midnight, shown in 12- or 24-hour form per the device
 * setting.
 */
package com.eltevio.radio.mobile.android.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.myradio.android.iraq.R;

public class TimePickerFragment extends DialogFragment {

    private int hour;
    private int minute;
    private TimeSetListener listener;

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setListener(TimeSetListener listener) {
        this.listener = listener;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //noinspection ConstantConditions
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        // Replaces the negative button so it cancels the dialog under the app's own cancel label.
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel_label),
                (dialog, which) -> dialog.cancel());
        return timePickerDialog;
    }

    public interface TimeSetListener extends TimePickerDialog.OnTimeSetListener {

    }
}
