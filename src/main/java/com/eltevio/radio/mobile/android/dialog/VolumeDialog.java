package com.eltevio.radio.mobile.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.eltevio.maradio.android.R;

/**
 * Dialog used to request user for the alarm volume
 */
public class VolumeDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog; onSaveClicked reads it, so the dialog must have been created
     * first.
     */
    private SeekBar seekBar;
    /**
     * Seeds the bar. OK overwrites it, so a dialog created again from the same instance starts at
     * the last saved value.
     */
    private int volume;
    private OnVolumeSetListener listener;

    /**
     * Called when the "OK" button is clicked
     */
    private void onSaveClicked(DialogInterface dialog, int id) {
        // Keep the chosen volume
        volume = seekBar.getProgress();
        // Notify listener
        this.listener.onVolumeSet(seekBar.getProgress());
        // Close dialog
        dialog.dismiss();
    }

    /**
     * Called when the "Cancel" button is clicked
     */
    private static void onCancel(DialogInterface dialog, int id) {
        // Cancel dialog
        dialog.cancel();
    }

    /**
     * Must be set before OK is pressed; onSaveClicked calls it without a null check.
     */
    public void setListener(final OnVolumeSetListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_volume_label));
        // Set view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the dialog supplies the parent, which is why
        // InflateParams is suppressed.
        View layout = inflater.inflate(R.layout.a_volume_layout, null);
        // setPadding takes pixels, so the visible spacing changes with screen density.
        layout.setPadding(30, 50, 30, 50);
        builder.setView(layout);

        seekBar = (SeekBar) layout.findViewById(R.id.volumeSeekBar);
        // SeekBar clamps the value to its own range, so an out-of-range volume shows at the
        // nearest end.
        seekBar.setProgress(volume);
        builder.setPositiveButton(R.string.action_ok_label, (dialog, id) -> onSaveClicked(dialog, id));
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, id) -> onCancel(dialog, id));

        return builder.create();
    }

    /**
     * @param volume the default volume to set before the dialog appears
     */
    public void setVolume(final int volume) {
        this.volume = volume;
    }

    /**
     * Interface to implement to know when a volume is set
     */
    public interface OnVolumeSetListener {
        /**
         * Method invoked when volume is set
         *
         * @param volume
         *            the volume which has been set
         */
        void onVolumeSet(int volume);
    }
}
