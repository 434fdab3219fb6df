package com.eltevio.radio.mobile.android.storage;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Recording;

import java.util.List;

/**
 * Default interface to be implemented by classes that wish to handle recording
 * persistence
 */
public interface RecordDataSource {
    /**
     * Provides the existing recordings
     *
     * @param context the context on which service operation is executed
     * @return the recordings
     */
    List<Recording> getRecordings(Context context);

    /**
     * create recording into DB
     *
     * @param context the context on which service operation is executed
     */
    void saveRecording(Context context, final Recording recording);

    /**
     * Deletes the recording files that no stored recording refers to
     *
     * @param context the context on which service operation is executed
     */
    void deleteUnusedFiles(Context context);

    /**
     * delete record
     *
     * @param context the context on which service operation is executed
     * @return whether the recording was deleted
     */
    boolean deleteRecording(Context context, final Recording recording);
}
