package com.eltevio.radio.mobile.android.storage;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Recording;

import java.util.List;

/**
 * Default interface to be implemented by classes that wish to handle alarm
 * persistence
 */
public interface AlarmDataSource {
    /**
     * Provides the existing alarms
     *
     * @param context the context on which service operation is executed
     * @return the alarms
     */
    List<Recording> getAlarms(Context context);

    /**
     * create alarm into DB
     *
     * @param context the context on which service operation is executed
     */
    void saveAlarm(Context context, final Recording alarm);

    /**
     * Clears all the existing alarms
     *
     * @param context the context on which service operation is executed
     */
    void clearAlarms(Context context);

    /**
     * delete record
     *
     * @param context the context on which service operation is executed
     * @return whether the alarm was deleted
     */
    boolean deleteAlarm(Context context, final Recording alarm);
}
