/*
 * Decides, when an alarm broadcast arrives, whether to start RadioActivity playing the alarm's
 * station. onReceive reads the repeat flags from the intent extras: a one-time alarm goes on to
 * start the radio, a repeating one does so only on a selected weekday. startRadioFromAlarm then
 * builds the launch intent from the station number and volume stored in AlarmPreferences.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Broadcast Receiver for alarm intent
 */
public class AlarmReceiver extends BroadcastReceiver {

  /**
   * Start radio activity for current alarm
   * @param context Context
   */
  private void startRadioFromAlarm(Context context) {

    Intent playRadioIntent = new Intent(context, RadioActivity.class);
    playRadioIntent.putExtra("start", Boolean.TRUE);
    int alarmRadioNumber = AlarmPreferences.getAlarmRadioNumber(context);
    // With a stored station number of 0 nothing is launched.
    if (alarmRadioNumber != 0)
    {
      playRadioIntent.putExtra("radioNumber", alarmRadioNumber);
      playRadioIntent.putExtra("volume", AlarmPreferences.getAlarmVolume(context));
      // NEW_TASK is needed because the activity is started from a receiver's context, not from an
      // activity.
      playRadioIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(playRadioIntent);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    Bundle extras = intent.getExtras();
    // An intent without extras starts nothing.
    if (extras != null)
    {
      // Check if alarm does not recur
      boolean isOneTime = extras.getBoolean("no_repeat");
      // A missing no_repeat extra reads as false, so the alarm is treated as repeating.
      if (!isOneTime)
      {
        // Retrieve alarm repeat days
        Integer[] alarmDays = new Integer[]{
          extras.getBoolean("alarm_day_0") ? Calendar.MONDAY : -1,
          extras.getBoolean("alarm_day_1") ? Calendar.TUESDAY : -1,
          extras.getBoolean("alarm_day_2") ? Calendar.WEDNESDAY : -1,
          extras.getBoolean("alarm_day_3") ? Calendar.THURSDAY : -1,
          extras.getBoolean("alarm_day_4") ? Calendar.FRIDAY : -1,
          extras.getBoolean("alarm_day_5") ? Calendar.SATURDAY : -1,
          extras.getBoolean("alarm_day_6") ? Calendar.SUNDAY : -1,
        };

        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        // DAY_OF_WEEK runs 1 to 7 in Calendar's numbering (SUNDAY 1, MONDAY 2), so a -1 slot never
        // matches. Example: on a Wednesday day is Calendar.WEDNESDAY (4), which the array holds
        // only if alarm_day_2 is true.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // The int is boxed to Integer for the list's equals test; a repeating alarm with no day
        // set never starts the radio.
        if (!Arrays.asList(alarmDays).contains(day))
        {
          return;
        }
      }

      startRadioFromAlarm(context);
    }
  }
}
