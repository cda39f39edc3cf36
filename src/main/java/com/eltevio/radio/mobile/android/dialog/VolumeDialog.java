/*
 * Asks for a volume on a seek bar inflated from a_volume_layout and reports it on OK. setVolume
 * sets where the bar starts when the dialog is built. OK reads the bar's progress, keeps it in
 * volume and passes it to the listener; Cancel reports nothing.
 */
package com.eltevio.radio.mobile.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.myradio.android.iraq.R;

public class VolumeDialog extends DialogFragment {

    private VolumeListener listener;
    /**
     * Assigned in onCreateDialog, so onConfirm only works once the dialog has been built.
     */
    private SeekBar seekBar;
    private int volume;

    private void onConfirm(DialogInterface dialog, int which) {
        volume = seekBar.getProgress();
        listener.onVolumeSet(seekBar.getProgress());
        dialog.dismiss();
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_volume_label));
        final View view = getActivity().getLayoutInflater().inflate(R.layout.a_volume_layout, null);
        // Padding is in pixels: 30 on the left and right, 50 on the top and bottom.
        view.setPadding(30, 50, 30, 50);
        builder.setView(view);
        seekBar = view.findViewById(R.id.volumeSeekBar);
        seekBar.setProgress(volume);
        builder.setPositiveButton(R.string.action_ok_label,
                (dialog, which) -> onConfirm(dialog, which));
        builder.setNegativeButton(R.string.action_cancel_label,
                (dialog, which) -> dialog.cancel());

        return builder.create();
    }

    public interface VolumeListener {

        void onVolumeSet(int volume);
    }
}
