/*
 * Lets the user tick the weekdays an alarm repeats on, labelled from AlarmActivity.fullDayNames,
 * and hands the confirmed flags to a listener. setDays must supply the current flags before the
 * dialog is created. onCreateDialog copies them into pendingDays, ticks change only that copy, and
 * OK makes it the new selection and reports it, while Cancel leaves days untouched.
 */
package com.eltevio.radio.mobile.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eltevio.radio.mobile.android.activity.AlarmActivity;
import com.myradio.android.iraq.R;

public class RepeatDaysDialog extends DialogFragment {

    private RepeatDaysListener listener;
    private boolean[] days;
    private boolean[] pendingDays;

    private void onConfirm(DialogInterface dialog, int which) {
        // After OK, days and pendingDays are the same array; the next onCreateDialog makes a fresh
        // copy, so later ticks start from this result.
        days = pendingDays;
        listener.onRepeatDaysChanged(days);
        dialog.dismiss();
    }

    public void setListener(RepeatDaysListener listener) {
        this.listener = listener;
    }

    public void setDays(boolean[] days) {
        this.days = days;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Work on a copy so that cancelling keeps the current selection
        pendingDays = new boolean[days.length];
        System.arraycopy(days, 0, pendingDays, 0, days.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_repeat_label));
        builder.setMultiChoiceItems(AlarmActivity.fullDayNames, pendingDays, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the row position, so pendingDays stays in the same order as the day
                // names.
                pendingDays[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.action_ok_label,
                (dialog, which) -> onConfirm(dialog, which));
        builder.setNegativeButton(R.string.action_cancel_label,
                (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public interface RepeatDaysListener {

        void onRepeatDaysChanged(boolean[] days);
    }
}
