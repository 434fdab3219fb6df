package com.eltevio.radio.mobile.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.adapter.RadioListAdapter;
import com.eltevio.radio.mobile.android.model.Station;

/**
 * Dialog used to request user for a radio
 */
public class RadioPickerDialog extends DialogFragment {
    /**
     * Must be set through setListener before an item is clicked; onRadioItemClicked calls it
     * without a null check.
     */
    private OnRadioSelectedListener listener;

    private void onRadioItemClicked(final RadioListAdapter adapter, DialogInterface dialog, int position) {
        // The position indexes the adapter built in onCreateDialog, and choosing a list item in an
        // AlertDialog also dismisses it.
        listener.onRadioSelected(adapter.getItem(position));
    }

    /**
     * Called when the "Cancel" button is clicked
     */
    private static void onCancel(DialogInterface dialog, int id) {
        // Cancel dialog
        dialog.cancel();
    }

    /**
     * Kept only in this field, so it has to be set again on every new fragment instance.
     */
    public void setListener(final OnRadioSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alarm_radio_label));
        // The station list is read from MainApplication each time the dialog is created, so it
        // shows whatever is held at that moment.
        final RadioListAdapter adapter = new RadioListAdapter(getActivity(), R.id.all_radios_recycler_view,
                R.layout.a_radio_list_item, ((MainApplication)getActivity().getApplication()).getAllStations(), true);

        // Use an Adapter to populate dialog
        builder.setAdapter(adapter, (dialog, position) -> onRadioItemClicked(adapter, dialog, position));

        // Add action button
        builder.setNegativeButton(R.string.action_cancel_label, (dialog, id) -> onCancel(dialog, id));
        return builder.create();
    }

    /**
     * Interface to implement to know when a radio is selected
     */
    public interface OnRadioSelectedListener {
        /**
         * Method invoked when a radio is selected
         *
         * @param station
         *            the radio which has been selected
         */
        void onRadioSelected(Station station);
    }
}
