/*
 * Edits and saves the radio alarm. onCreate loads the stored settings from AlarmPreferences into
 * fields, shows them, and seeds four picker dialogs. Each picker reports back through a listener
 * method here that updates the field and its label. Nothing is written until Save: once a station
 * is chosen, it stores every field and then schedules or cancels a broadcast to AlarmReceiver
 * through AlarmManager. Cancel and Save both leave through onBackPressed, and onPause shows a
 * toast saying whether the last scheduling set the alarm.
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

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.dialog.RadioPickerDialog;
import com.eltevio.radio.mobile.android.dialog.RepeatDaysDialog;
import com.eltevio.radio.mobile.android.dialog.TimePickerFragment;
import com.eltevio.radio.mobile.android.dialog.VolumeDialog;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.receiver.AlarmReceiver;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.util.ImageHelper;

import java.util.Calendar;

public class AlarmActivity extends BaseActivity
		implements RadioPickerDialog.OnRadioSelectedListener, RepeatDaysDialog.OnDaysSelectedListener,
		TimePickerFragment.OnTimeChosenListener, VolumeDialog.OnVolumeSetListener {
	
	/**
	 * Static, so they are filled from string resources on the first onCreate and then reused by
	 * later instances. Index 0 is Monday through 6 for Sunday, the same order as repeatDays.
	 */
	public static CharSequence[] dayNamesFull = null;
	public static CharSequence[] dayNamesShort = null;
	
	/**
	 * Working copy of the alarm settings. The pickers and the check box change these fields, and
	 * they are persisted only in onSaveClick.
	 */
	private boolean alarmEnabled;
	private int hour;
	private int minute;
	private int volume;
	
	private boolean[] repeatDays;
	private Station radio;
	/**
	 * Starts false and changes only in scheduleAlarm, so it reflects the last Save in this
	 * instance rather than the stored setting.
	 */
	private boolean alarmSet;
	
	private RadioPickerDialog radioPicker;
	private RepeatDaysDialog repeatPicker;
	private TimePickerFragment timePicker;
	private VolumeDialog volumePicker;
	
	private AlarmManager alarmManager;
	
	private CheckBox enabledCheckBox;
	private TextView radioNameView;
	private ImageView logoView;
	private TextView timeView;
	private TextView repeatView;
	private TextView volumeView;
	private LinearLayout radioSelectorView;
	private LinearLayout timeSelectorView;
	private LinearLayout repeatSelectorView;
	private LinearLayout volumeSelectorView;
	private Button cancelButton;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		alarmManager = (AlarmManager) getSystemService(
				Context.ALARM_SERVICE);
		if (dayNamesFull == null) {
			dayNamesFull = new String[] {
					getString(R.string.day_monday_full_label),
					getString(R.string.day_tuesday_full_label),
					getString(R.string.day_wednesday_full_label),
					getString(R.string.day_thursday_full_label),
					getString(R.string.day_friday_full_label),
					getString(R.string.day_saturday_full_label),
					getString(R.string.day_sunday_full_label),
			};
		}
		if (dayNamesShort == null) {
			dayNamesShort = new String[] {
					getString(R.string.day_monday_short_label),
					getString(R.string.day_tuesday_short_label),
					getString(R.string.day_wednesday_short_label),
					getString(R.string.day_thursday_short_label),
					getString(R.string.day_friday_short_label),
					getString(R.string.day_saturday_short_label),
					getString(R.string.day_sunday_short_label),
			};
		}
		enabledCheckBox = (CheckBox) findViewById(R.id.alarmEnabled);
		enabledCheckBox.setOnCheckedChangeListener((view, value) -> onEnabledChanged(view, value));
		radioNameView = (TextView) findViewById(R.id.radioName);
		logoView = (ImageView) findViewById(R.id.radioLogo);
		timeView = (TextView) findViewById(R.id.time);
		repeatView = (TextView) findViewById(R.id.repeat);
		volumeView = (TextView) findViewById(R.id.volume);
		radioSelectorView = (LinearLayout) findViewById(R.id.radioSelector);
		radioSelectorView.setOnClickListener((view) -> onRadioClick(view));
		timeSelectorView = (LinearLayout) findViewById(R.id.timeSelector);
		timeSelectorView.setOnClickListener((view) -> onTimeClick(view));
		repeatSelectorView = (LinearLayout) findViewById(R.id.repeatSelector);
		repeatSelectorView.setOnClickListener((view) -> onRepeatClick(view));
		volumeSelectorView = (LinearLayout) findViewById(R.id.volumeSelector);
		volumeSelectorView.setOnClickListener((view) -> onVolumeClick(view));
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener((view) -> onCancelClick(view));
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener((view) -> onSaveClick(view));
		// The station is looked up by its stored id through MainApplication. When none is found,
		// radio stays null, the name and logo keep their layout defaults, and Save stores nothing.
		alarmEnabled = AlarmPreferences.isAlarmEnabled(this);
		radio = ((MainApplication) getApplication())
				.getStationById(
						AlarmPreferences.getAlarmRadioNumber(this));
		hour = AlarmPreferences.getAlarmHour(this);
		minute = AlarmPreferences.getAlarmMinute(this);
		volume = AlarmPreferences.getAlarmVolume(this);
		repeatDays = new boolean[] {
			AlarmPreferences.isDayEnabled(this, 0),
			AlarmPreferences.isDayEnabled(this, 1),
			AlarmPreferences.isDayEnabled(this, 2),
			AlarmPreferences.isDayEnabled(this, 3),
			AlarmPreferences.isDayEnabled(this, 4),
			AlarmPreferences.isDayEnabled(this, 5),
			AlarmPreferences.isDayEnabled(this, 6)
		};
		enabledCheckBox.setChecked(alarmEnabled);
		if (radio != null) {
			radioNameView.setText(radio.getName());
			ImageHelper.display(radio.getLogoUrl(), logoView);
		}
		// Both parts are zero-padded to two digits, so hour 7 and minute 5 show as "07 : 05".
		timeView.setText(String.format("%02d : %02d", hour, minute));
		volumeView.setText(volume + " %");
		repeatView.setText(
				formatRepeatDays(repeatDays, getString(R.string.alarm_repeat_none_label)));
		// Each picker is created once, handed the loaded values, and given this activity as its
		// listener.
		radioPicker = new RadioPickerDialog();
		radioPicker.setListener(this);
		repeatPicker = new RepeatDaysDialog();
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
	protected int getLayoutId() {
		return R.layout.activity_alarm;
	}
	
	@Override
	protected int getTitleResId() {
		return R.string.app_menu_alarm_title;
	}
	
	/**
	 * The message is chosen from alarmSet, not from the stored preference.
	 */
	@Override
	protected void onPause() {
		// Display a feedback message when going to the background.
		Toast toast = Toast.makeText(this,
				getString(alarmSet
						? R.string.alarm_enabled_message
						: R.string.alarm_disabled_message), Toast.LENGTH_SHORT);
		toast.show();
		super.onPause();
	}
	
	@Override
	public void onRadioSelected(Station radio) {
		this.radio = radio;
		radioNameView.setText(radio.getName());
		ImageHelper.display(radio.getLogoUrl(), logoView);
	}

	@Override
	public void onTimeSet(TimePicker view, int h, int m) {
		this.hour = h;
		this.minute = m;
		timeView.setText(String.format("%02d : %02d", h, m));
	}

	@Override
	public void onDaysSelected(boolean[] days) {
		// Replaces the reference with the picker's array, so later saves and scheduling use the
		// picker's flags.
		repeatDays = days;
		repeatView.setText(
				formatRepeatDays(repeatDays, getString(R.string.alarm_repeat_none_label)));
	}

	@Override
	public void onVolumeSet(int vol) {
		this.volume = vol;
		volumeView.setText(vol + " %");
	}
	
	private void onSaveClick(View view) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Without a station nothing is stored or scheduled, but the screen still closes below.
		if (radio != null) {
			AlarmPreferences.setAlarmEnabled(this, alarmEnabled);
			AlarmPreferences.setAlarmRadioNumber(this, radio.getStationId());
			AlarmPreferences.setAlarmHour(this, hour);
			AlarmPreferences.setAlarmMinute(this, minute);
			AlarmPreferences.setAlarmVolume(this, volume);
			// Each day flag is stored under its index 0 to 6, before scheduleAlarm reads the same
			// array.
			for (int i = 0; i < repeatDays.length; i ++) {
				AlarmPreferences.setDayEnabled(this, repeatDays[i], i);
			}
			scheduleAlarm();
		}
		onBackPressed();
	}
	
	private void onEnabledChanged(CompoundButton view,
			boolean value) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Only the field changes here. The stored flag is updated when Save is pressed.
		alarmEnabled = value;
	}
	
	private void onCancelClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Re-reads the stored flag, which discards an unsaved toggle of the check box before
		// leaving.
		alarmEnabled = AlarmPreferences.isAlarmEnabled(this);
		onBackPressed();
	}
	
	private void onVolumeClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		volumePicker.show(
				getSupportFragmentManager(),
				"volumePicker");
	}
	
	private void onRepeatClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		repeatPicker.show(
				getSupportFragmentManager(),
				"repeatPicker");
	}
	
	private void onTimeClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Re-seeded before each show, so the dialog opens at the most recently chosen time rather
		// than the one loaded in onCreate.
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		timePicker.show(
				getSupportFragmentManager(),
				"timePicker");
	}
	
	private void onRadioClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		radioPicker.show(
				getSupportFragmentManager(),
				"radioPicker");
	}
	
	/**
	 * Either schedules the alarm at the next hour:minute (today, or tomorrow once that time has
	 * passed) or cancels it, depending on alarmEnabled.
	 * alarmSet records the outcome for the message shown in onPause.
	 */
	private void scheduleAlarm() {
		// Each day flag is added as an extra named "alarm_day_0" to "alarm_day_6", and repeat
		// becomes true if any flag is set.
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		boolean repeat = false;
		for (int i = 0; i < repeatDays.length; i ++) {
			alarmIntent.putExtra("alarm_day_" + i, repeatDays[i]);
			repeat = repeat || repeatDays[i];
		}
		// Request code 0 with the same target class yields the same PendingIntent on every call,
		// and FLAG_UPDATE_CURRENT replaces its extras. A new schedule therefore replaces the
		// earlier alarm, and cancel matches it.
		PendingIntent pintent = PendingIntent.getBroadcast(
				this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (alarmEnabled) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// Keeps today's date and sets the time to hour:minute:00, a day later when that has
			// passed. Milliseconds are not cleared.
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			// Worked example: at 08:30 with the alarm at 07:00, today's 07:00:00 has passed, so
			// the trigger moves to 07:00 tomorrow. A time exactly equal to now also counts as
			// passed.
			if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			if (repeat) {
				// When any day is enabled, the alarm fires every 24 hours.
				alarmManager.setRepeating(
						AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY,
						pintent);
			} else {
				// A one-shot alarm adds the "no_repeat" extra and fetches the PendingIntent again,
				// so the updated extras are carried by the broadcast.
				alarmIntent.putExtra(
						"no_repeat", true);
				pintent = PendingIntent.getBroadcast(
						this, 0, alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(
						AlarmManager.RTC_WAKEUP,
						cal.getTimeInMillis(),
						pintent);
			}
			alarmSet = true;
		} else {
			// Cancelling uses a PendingIntent matching the one used when scheduling, so any alarm
			// set earlier from here is removed.
			alarmManager.cancel(pintent);
			alarmSet = false;
		}
	}
	
	/**
	 * Appends each enabled day's short name followed by ". ", so flags set at indices 0 and 4 give
	 * dayNamesShort[0] + ". " + dayNamesShort[4] + ". ". When no flag is set, it returns
	 * emptyLabel. It relies on dayNamesShort having been filled in onCreate.
	 */
	private static String formatRepeatDays(boolean[] days,
			String emptyLabel) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < days.length; i ++) {
			if (days[i]) {
				b.append(dayNamesShort[i]);
				b.append(". ");
			}
		}
		return b.length() != 0 ? b.toString() : emptyLabel;
	}

}
