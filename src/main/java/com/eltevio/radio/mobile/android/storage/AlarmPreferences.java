package com.eltevio.radio.mobile.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences manager used to persist data during alarm lifecycle
 *
 */
public class AlarmPreferences {
    /**
     * List order defines the day index as written: 0 mon, 1 tue, 2 thu, 3 wen, 4 fri, 5 sat, 6
     * sun. Reordering or renaming keys moves stored values to other days.
     */
    private static final List<String> DAY_ENABLED_KEYS;

    static {
        // Capacity 7 matches the seven keys; day indexes outside 0..6 throw
        // IndexOutOfBoundsException.
        DAY_ENABLED_KEYS = new ArrayList<String>(7);
        DAY_ENABLED_KEYS.add("alarm_mon_enabled");
        DAY_ENABLED_KEYS.add("alarm_tue_enabled");
        DAY_ENABLED_KEYS.add("alarm_thu_enabled");
        DAY_ENABLED_KEYS.add("alarm_wen_enabled");
        DAY_ENABLED_KEYS.add("alarm_fri_enabled");
        DAY_ENABLED_KEYS.add("alarm_sat_enabled");
        DAY_ENABLED_KEYS.add("alarm_sun_enabled");
    }

    /**
     * Provides the radio displaying only favorites mode enabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @return <code>true</code> if the radio displaying only favorites is
     *         enabled; <code>false</code> otherwise
     */
    public static Boolean isOnlyFavorite(final Context context) {
        // Settings are split across three files: app_prefs, alarm_prefs and sleep_alarm_prefs. A
        // key exists only in the file it was written to.
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The boxed Boolean is never null here because the default is false.
        return prefs.getBoolean("app_display_only_favorite", false);
    }

    /**
     * Provides the app last update date
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @return the app update date
     */
    public static long getLastUpdateDate(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // 0 means never updated, so RadioListLoadTask's one-hour check treats the data as
        // outdated.
        return prefs.getLong("app_last_update_date", 0);
    }

    /**
     * Sets the radio displaying only favorites mode enabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @param onlyFavorite
     *             <code>true</code> if the radio displaying only favorites is
     *         enabled; <code>false</code> otherwise
     */
    public static void setOnlyFavorite(final Context context, final Boolean onlyFavorite) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        // onlyFavorite is unboxed here, so passing null throws NullPointerException.
        prefs.putBoolean("app_display_only_favorite", onlyFavorite);
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        prefs.apply();
    }

    /**
     * Sets the app last update date.
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @param lastUpdate
     *            the last update date to store
     */
    public static void setLastUpdateDate(final Context context, final long lastUpdate) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        prefs.putLong("app_last_update_date", lastUpdate);
        prefs.apply();
    }

    /**
     * Provides the alarm enabled or disabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @return <code>true</code> if the alarm is enabled; <code>false</code> otherwise
     */
    public static boolean isAlarmEnabled(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // The alarm counts as enabled until it is explicitly turned off.
        return prefs.getBoolean("alarm_enabled", true);
    }

    /**
     * Sets the alarm enabled or disabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @param alarmEnabled
     *            the alarm enabled state to store
     */
    public static void setAlarmEnabled(final Context context, final boolean alarmEnabled) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("alarm_enabled", alarmEnabled);
        prefs.apply();
    }

    /**
     * Provides the day enabled or disabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @param day
     *            the day to get the enabled state
     * @return <code>true</code> if the day is enabled; <code>false</code>
     *         otherwise
     */
    public static boolean isDayEnabled(final Context context, final int day) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Every day counts as enabled until it is stored otherwise.
        return prefs.getBoolean(DAY_ENABLED_KEYS.get(day), true);
    }

    /**
     * Sets the day enabled or disabled state
     *
     * @param context
     *            the context on which shared preferences are retrieved
     * @param day
     *            the day to set
     * @param enabled
     *            the alarm enabled state to store for the given day
     */
    public static void setDayEnabled(final Context context, boolean enabled, final int day) {
        // The parameter order (enabled, day) differs from isDayEnabled's (day); swapping them is
        // easy to miss at call sites.
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(DAY_ENABLED_KEYS.get(day), enabled);
        prefs.apply();
    }

    public static int getAlarmHour(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Default alarm time is 8:00, together with the minute default of 0.
        return prefs.getInt("alarm_hour", 8);
    }

    public static void setAlarmHour(final Context context, final int alarmHour) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        // Stored as given with no range check; callers keep hour within 0..23 and minute within
        // 0..59.
        prefs.putInt("alarm_hour", alarmHour);
        prefs.apply();
    }

    public static int getAlarmMinute(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        return prefs.getInt("alarm_minute", 0);
    }

    public static void setAlarmMinute(final Context context, final int alarmMinute) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("alarm_minute", alarmMinute);
        prefs.apply();
    }

    public static int getAlarmVolume(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Default volume is 10; any int is stored without clamping.
        return prefs.getInt("alarm_volume", 10);
    }

    public static void setAlarmVolume(final Context context, final int alarmVolume) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("alarm_volume", alarmVolume);
        prefs.apply();
    }

    public static int getAlarmRadioNumber(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE);
        // Returns 0 when no radio was ever chosen.
        return prefs.getInt("alarm_radio_number", 0);
    }

    public static void setAlarmRadioNumber(Context context, final int alarmRadioNumber) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("alarm_radio_number", alarmRadioNumber);
        prefs.apply();
    }

    public static int getSleepAlarmDuration(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE);
        // -1 means no sleep duration was stored, so callers must tell it apart from a real
        // duration.
        return prefs.getInt("sleep_alarm_duration", -1);
    }

    public static void setSleepAlarmDuration(final Context context, final int sleepAlarmDuration) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("sleep_alarm_prefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("sleep_alarm_duration", sleepAlarmDuration);
        prefs.apply();
    }
}
