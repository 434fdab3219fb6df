package com.eltevio.radio.mobile.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.AlarmActivity;

/**
 * Dialog used to request user for the days of alarm repetition
 */
public class RepeatDaysDialog extends DialogFragment {
    /**
     * Must be set through setDays before the dialog is created; its length has to match
     * AlarmActivity.dayNamesFull.
     */
    private boolean[] days;
    /**
     * Working copy edited by the checkboxes; Cancel drops it and leaves days untouched.
     */
    private boolean[] tempDays;
    /**
     * Must be set before OK is pressed; onSaveClicked calls it without a null check.
     */
    private OnDaysSelectedListener listener;

    /**
     * Called when the "OK" button is clicked
     */
    private void onSaveClicked(DialogInterface dialog, int id) {
        // Keep the selected days
        days = tempDays;
        // Notify listener
        this.listener.onDaysSelected(days);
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

    public void setListener(final OnDaysSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Stored by reference, not copied. After OK, days points at tempDays, which is the array
     * handed to the listener.
     */
    public void setDays(final boolean[] days) {
        this.days = days;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copied so that unconfirmed checkbox changes never reach the caller's array.
        tempDays = new boolean[days.length];
        System.arraycopy(days, 0, tempDays, 0, days.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_repeat_label));
        // Populate dialog with the week days
        builder.setMultiChoiceItems(AlarmActivity.dayNamesFull, tempDays,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which, boolean checked) {
                        // The index is shared by dayNamesFull and tempDays.
                        tempDays[which] = checked;
                    }
                });
        // Add action buttons
        builder.setPositiveButton(R.string.action_ok_label, (dialog, id) -> onSaveClicked(dialog, id));
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, id) -> onCancel(dialog, id));
        return builder.create();
    }

    /**
     * Interface to implement to know when days are selected
     */
    public interface OnDaysSelectedListener {
        /**
         * Method invoked when days are selected
         *
         * @param days
         *            the days which has been selected
         */
        void onDaysSelected(boolean[] days);
    }
}
