/*
 * Shows the platform time picker preset with the hour and minute given through the setters, in 12-
 * or 24-hour style to match the device setting, and passes the picked time straight to the
 * listener as its time-set callback.
 */
package com.eltevio.radio.mobile.android.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.eltevio.maradio.android.R;

/**
 * Dialog used to request user for a time
 */
public class TimePickerFragment extends DialogFragment {
    /**
     * Both fields stay 0 unless set, so setHour and setMinute must be called before the dialog is
     * created to choose the initial time; otherwise it opens at 00:00.
     */
    private int hour;
    private int minute;

    private OnTimeChosenListener listener;

    /**
     * Called when the "Cancel" button is clicked
     */
    private static void onCancel(DialogInterface dialog, int id) {
        // Cancel dialog
        dialog.cancel();
    }

    public void setListener(final OnTimeChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        // Add action button
        tpd.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.action_cancel_label), (dialog, id) -> onCancel(dialog, id));
        return tpd;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public void setMinute(final int minute) {
        this.minute = minute;
    }

    public interface OnTimeChosenListener extends TimePickerDialog.OnTimeSetListener {
    }
}
