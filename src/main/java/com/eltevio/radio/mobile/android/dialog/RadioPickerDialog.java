/*
 * Shows the application's radios in an alert-dialog list and reports the tapped station to a
 * listener. The list comes from MainApplication.getRadios() each time the dialog is built. A tap
 * passes its row position to onRadioItemClick, which fetches the station from that same adapter.
 * The Cancel button only cancels the dialog.
 */
package com.eltevio.radio.mobile.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.adapter.RadioListAdapter;
import com.eltevio.radio.mobile.android.model.Station;
import com.myradio.android.iraq.R;

public class RadioPickerDialog extends DialogFragment {

    /**
     * Must be set through setListener before a row is tapped, or onRadioItemClick throws a
     * NullPointerException.
     */
    private RadioSelectedListener listener;

    private void onRadioItemClick(RadioListAdapter adapter, DialogInterface dialog, int which) {
        listener.onRadioSelected(adapter.getItem(which));
    }

    public void setListener(RadioSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_radio_label));
        //noinspection ConstantConditions
        RadioListAdapter adapter = new RadioListAdapter(
                getActivity(), R.id.all_radios_recycler_view, R.layout.a_radio_list_item,
                ((MainApplication) getActivity().getApplication()).getRadios(), true);
        builder.setAdapter(adapter, (dialog, which) -> onRadioItemClick(adapter, dialog, which));
        builder.setNegativeButton(R.string.action_cancel_label,
                (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public interface RadioSelectedListener {

        void onRadioSelected(Station radio);
    }
}
