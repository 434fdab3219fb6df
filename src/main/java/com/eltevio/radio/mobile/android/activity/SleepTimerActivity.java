/*
 * Lets the user choose how long radio playback may run before it is stopped. Radio buttons map by
 * position to DURATIONS, and Save starts a CountDownTimer, stores the choice in AlarmPreferences
 * and leaves the screen. The timer, the chosen duration and two of the views are static, so they
 * are shared across instances of this screen and a started countdown is kept after the screen
 * closes. When the countdown finishes, it resets the choice to disabled, updates the views and
 * stops the bound RadioService. Cancel restores the stored duration, and the service is bound in
 * onStart and unbound in onStop.
 */
package com.eltevio.radio.mobile.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import java.text.MessageFormat;

/**
 * Used to set the auto timeout when playback should be stopped automatically after the specified time elapsed.
 */
public class SleepTimerActivity extends BaseActivity {

    // Selectable durations in milliseconds; -1 disables the timer.
    private static final int[] DURATIONS = new int[]{
            -1,
            900000,
            1800000,
            3600000,
            5400000
    };

    private Button cancelButton;
    private Button saveButton;

    private ServiceConnection serviceConnection;
    private RadioService radioService;
    private boolean bound;

    /**
     * These are static so the timer callbacks and the static onDurationChecked can reach them;
     * each onCreate overwrites them with the new instance's views.
     */
    private static TextView remainingText;
    private static RadioGroup durationGroup;

    private static CountDownTimer timer;
    /**
     * Duration in ms of the checked entry, or -1 when the timer is disabled. It is written by
     * onDurationChecked, by the finished countdown and by Cancel.
     */
    private static int selectedDuration;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sleep_timer;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_menu_sleep_timer_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("--- SleepTimerActivity", this.toString());
        super.onCreate(savedInstanceState);

        // Load saved settings.
        selectedDuration = AlarmPreferences.getSleepAlarmDuration(this);

        // Wire up UI controls.
        remainingText = (TextView) findViewById(R.id.timerRemaining);

        durationGroup = (RadioGroup) findViewById(R.id.timerDurations);
        // The listener is attached before the initial check below, so checking the saved entry
        // also runs onDurationChecked for the same entry.
        durationGroup.setOnCheckedChangeListener((group, checkedId) -> SleepTimerActivity.onDurationChecked(group, checkedId));

        // Select relevant duration.
        int index = indexOfDuration(selectedDuration);
        // Buttons are matched to DURATIONS by child position, so the group's children must be in
        // the same order as the array.
        RadioButton radioButton = (RadioButton) durationGroup.getChildAt(index);
        durationGroup.check(radioButton.getId());

        // Set button handlers.
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(v -> SleepTimerActivity.this.onCancelClick(v));

        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(v -> SleepTimerActivity.this.onSaveClick(v));

        // Binding to the radio service.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
                radioService = binder.getService();
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // The binding stays until onStop unbinds it.
            }
        };
    }

    @Override
    protected void onPause() {
        // Shown on every pause. Minutes come from integer division: for example, 5400000 / 60000
        // gives 90. The disabled message is shown instead when the value is -1.
        Toast.makeText(this, (selectedDuration == DURATIONS[0] ? this.getString(R.string.sleep_timer_disabled_message) : MessageFormat.format(getString(R.string.sleep_timer_enabled_message), selectedDuration / 60000)), Toast.LENGTH_SHORT).show();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // bound keeps bindService's result, so onStop unbinds only a binding that was made.
        bound = bindService(new Intent(this, RadioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    private void onSaveClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Cancel current timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Set to a duration?
        if (selectedDuration != DURATIONS[0]) {
            // Ticks once per second over selectedDuration ms, so 900000 gives about 900 updates of
            // remainingText.
            timer = new CountDownTimer(selectedDuration, 1000L) {

                @Override
                public void onFinish() {
                    // Reset the selected duration and timer.
                    selectedDuration = DURATIONS[0];
                    // Stores -1 so the disabled state is kept after the countdown ends.
                    AlarmPreferences.setSleepAlarmDuration(SleepTimerActivity.this, selectedDuration);

                    // Clear remaining text and check sleep timer.
                    remainingText.setText("");
                    int index = indexOfDuration(selectedDuration);
                    RadioButton radioButton = (RadioButton) durationGroup.getChildAt(index);
                    durationGroup.check(radioButton.getId());

                    Toast.makeText(SleepTimerActivity.this, SleepTimerActivity.this.getString(R.string.sleep_timer_stop_message), Toast.LENGTH_SHORT).show();

                    // Stop playback through the service.
                    radioService.stop();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    remainingText.setText(RadioUtils.formatTime(millisUntilFinished));
                }
            }.start();
        }

        // Save in preferences.
        AlarmPreferences.setSleepAlarmDuration(this, selectedDuration);

        // Leaves the screen once the timer and the preference are set; onPause then shows the
        // summary toast.
        onBackPressed();
    }

    private static void onDurationChecked(RadioGroup group, int checkedId) {
        // The checked button's child index picks the duration: for example, index 2 selects
        // 1800000 ms.
        RadioButton radioButton = (RadioButton) durationGroup.findViewById(checkedId);
        int index = durationGroup.indexOfChild(radioButton);
        selectedDuration = DURATIONS[index];
    }

    private void onCancelClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Reset the selected duration.
        selectedDuration = AlarmPreferences.getSleepAlarmDuration(this);

        // A pick that was not saved is discarded by reloading the stored value before leaving, so
        // the toast in onPause reports the saved duration.
        onBackPressed();
    }

    /**
     * Linear search of DURATIONS that returns the first matching index, or -1 when the value is
     * not listed.
     */
    private int indexOfDuration(int value) {
        boolean found = false;
        int index = -1;

        for (int i = 0; i < DURATIONS.length && !found; i++) {
            if (DURATIONS[i] == value) {
                found = true;
                index = i;
            }
        }

        return index;
    }
}
