/*
 * Drives the alarm screen, the alarm receiver and the station screen under Robolectric, checking
 * what AlarmPreferences holds against what the shadow AlarmManager has scheduled. Each dialog is
 * opened by clicking its selector view, idling the main looper, then fetching the DialogFragment
 * by tag. The fire helper plays the system's part in delivering an alarm: it broadcasts a
 * hand-built intent to AlarmReceiver and returns whichever activity was started. Within
 * savesAndSchedulesTheAlarm each later step reopens the screen and depends on what the earlier
 * Save stored.
 */
package com.eltevio.radio.mobile.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.AlarmActivity;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.receiver.AlarmReceiver;
import com.eltevio.radio.mobile.android.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static com.eltevio.radio.mobile.android.storage.AlarmPreferences.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12, J13: the alarm is set on its screen and, when it fires, plays the stored station. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Every AlarmPreferences getter and setter below is passed this same application, so
     * assertions read exactly what the screen stored.
     */
    private final Application app = Host.app();
    /**
     * Scheduled alarms set on Save can be inspected here without any time passing.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

    /** J12: choices from the four dialogs are stored and scheduled on Save, kept on Cancel. */
    @Test
    public void savesAndSchedulesTheAlarm() {
        // Stations must be in the application before the screen opens so the radio picker has
        // items to click.
        Host.loadStations();
        AlarmActivity screen = open();
        // Picking list position 1 is expected to store radio number 2, as the first assertion
        // checks.
        shadowOf((AlertDialog) dialog(screen, R.id.radioSelector, "radioPicker")).clickOnItem(1);
        TimePickerDialog time = (TimePickerDialog) dialog(screen, R.id.timeSelector, "timePicker");
        // updateTime only changes the picker; the positive button must be clicked before the
        // screen receives 6:45.
        time.updateTime(6, 45);
        ok(time);
        // The asserts expect the clicked days 1 and 6 off and the untouched 0 and 4 on, so these
        // clicks turn off days that started ticked.
        tickDays(screen, 1, 2, 3, 5, 6);
        setVolume(screen, 70);
        screen.findViewById(R.id.save).performClick();

        assertEquals(Arrays.asList(2, 6, 45, 70), Arrays.asList(getAlarmRadioNumber(app), getAlarmHour(app),
                getAlarmMinute(app), getAlarmVolume(app)));
        assertTrue(isDayEnabled(app, 0) && isDayEnabled(app, 4) && !isDayEnabled(app, 1) && !isDayEnabled(app, 6));
        // With days left, Save schedules a repeating alarm: one day's interval, a first trigger
        // formatting as 06:45 local time, and a pending intent with an alarm_day_i extra per day.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("06:45", DateFormat.format("HH:mm", alarm.getTriggerAtMs()).toString());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("alarm_day_4", false));

        // No day left: a one-time alarm replaces the repeating one; a time passed today is set for tomorrow.
        screen = open();
        // Clicking 0 and 4 turns off the last two enabled days, leaving none.
        tickDays(screen, 0, 4);
        Calendar now = Calendar.getInstance();
        time = (TimePickerDialog) dialog(screen, R.id.timeSelector, "timePicker");
        // The current hour and minute at second zero is not later than now, so the alarm must be
        // moved to tomorrow for the trigger to be in the future.
        time.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        ok(time);
        screen.findViewById(R.id.save).performClick();
        // Exactly one alarm shows the one-time alarm replaced the repeating one; an interval of 0
        // marks it as not repeating.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("no_repeat", false));

        // Cancel keeps what is stored; Save with the box off cancels the alarm.
        screen = open();
        // The box is toggled off and the volume moved to 20, but Cancel must leave volume 70, the
        // enabled flag and the one scheduled alarm as they were.
        screen.findViewById(R.id.alarmEnabled).performClick();
        setVolume(screen, 20);
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(getAlarmVolume(app) == 70 && isAlarmEnabled(app) && alarms.getScheduledAlarms().size() == 1);
        // The reopened screen reads the stored enabled flag, so one click turns the box off again;
        // this time Save removes every scheduled alarm.
        screen = open();
        screen.findViewById(R.id.alarmEnabled).performClick();
        screen.findViewById(R.id.save).performClick();
        assertTrue(!isAlarmEnabled(app) && alarms.getScheduledAlarms().isEmpty());
    }

    /** J13: the alarm starts the station screen, which plays the stored station at the stored volume. */
    @Test
    public void firedAlarmPlaysTheStoredStation() {
        Host.loadStations();
        RadioService service = Host.radioService();
        setAlarmRadioNumber(app, 3);
        setAlarmVolume(app, 60);
        // A one-time alarm with no days set is expected to start RadioActivity with station 3 and
        // volume 60 stored beforehand.
        Intent started = fire(true, new boolean[7]);
        assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());

        // The intent the receiver built is handed to the activity unchanged, so whatever it
        // carries decides what plays.
        RadioActivity screen = Robolectric.buildActivity(RadioActivity.class, started).setup().get();
        // Station number 3 resolves to City News in the loaded list.
        assertTrue(((TextView) screen.findViewById(R.id.radio_state)).getText().toString().startsWith("City News"));
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The bound service must be the audio focus listener, showing playback went through it.
        assertSame(service, shadowOf(audio).getLastAudioFocusRequest().listener);
        // The stored volume is a percentage of the music stream's maximum with integer division: a
        // maximum of 15 at 60 percent gives 15*60/100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** J13 rules: a repeating alarm starts on an enabled weekday only, a one-time one any day, none without a station. */
    @Test
    public void receiverChecksTheDayAndTheStation() {
        // Receiver's days: 0 Monday ... 6 Sunday.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // today uses the receiver's order: Calendar's Sunday 1 gives (1+5)%7 = 6 and Monday 2
        // gives 0.
        boolean[] allButToday = new boolean[7];
        Arrays.fill(allButToday, true);
        allButToday[today] = false;
        boolean[] onlyToday = new boolean[7];
        onlyToday[today] = true;

        // Before any station number is stored, even a one-time alarm on today starts nothing.
        assertNull(fire(true, onlyToday));
        setAlarmRadioNumber(app, 2);
        // A repeating alarm with today disabled starts nothing; today enabled, or a one-time alarm
        // whatever its days, starts an activity with radioNumber 2.
        assertNull(fire(false, allButToday));
        assertEquals(2, fire(false, onlyToday).getIntExtra("radioNumber", 0));
        assertEquals(2, fire(true, new boolean[7]).getIntExtra("radioNumber", 0));
    }

    /**
     * Sets one alarm_day_i extra per array index, broadcasts, idles the main looper so the
     * receiver runs, then returns the next started activity or null.
     */
    private Intent fire(boolean oneTime, boolean[] days) {
        Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("no_repeat", oneTime);
        for (int i = 0; i < days.length; i++) {
            alarm.putExtra("alarm_day_" + i, days[i]);
        }
        app.sendBroadcast(alarm);
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Each call builds a new screen through create, start and resume, so it shows the values
     * earlier Saves stored.
     */
    private static AlarmActivity open() {
        return Robolectric.buildActivity(AlarmActivity.class).setup().get();
    }

    /**
     * Idling lets the fragment transaction started by the click commit; only then can
     * findFragmentByTag return the fragment.
     */
    private static Dialog dialog(AlarmActivity screen, int selector, String tag) {
        screen.findViewById(selector).performClick();
        shadowOf(getMainLooper()).idle();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The dialog posts the button's click to the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The given days are item positions in the repeat dialog; each click toggles one, in order,
     * before the dialog is confirmed.
     */
    private static void tickDays(AlarmActivity screen, int... days) {
        AlertDialog dialog = (AlertDialog) dialog(screen, R.id.repeatSelector, "repeatPicker");
        for (int day : days) {
            shadowOf(dialog).clickOnItem(day);
        }
        ok(dialog);
    }

    /**
     * The progress is set directly on the seekbar; the screen takes it as a percentage, as the
     * volume assertions show.
     */
    private static void setVolume(AlarmActivity screen, int volume) {
        AlertDialog dialog = (AlertDialog) dialog(screen, R.id.volumeSelector, "volumePicker");
        ((SeekBar) dialog.findViewById(R.id.volumeSeekBar)).setProgress(volume);
        ok(dialog);
    }
}
