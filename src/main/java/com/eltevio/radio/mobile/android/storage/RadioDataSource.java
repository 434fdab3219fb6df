package com.eltevio.radio.mobile.android.storage;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Station;

import java.util.List;

/**
 * Default interface to be implemented by classes that wish to obtain radios
 */
public interface RadioDataSource {
    /**
     * Provides the application radios
     *
     * @return the application radios
     */
    List<Station> getAllRadios(Context context);

    /**
     * Fetch the application radios from data contained within the given url
     *
     * @return the application radios
     */
    List<Station> fetchRadiosFromUrl(Context context, String url);

    /**
     * Saves the given radio
     *
     * @param context the context on which the operation is executed
     * @param station the radio to save
     */
    void saveRadio(Context context, final Station station);
    /**
     * RadioListLoadTask uses this to store the whole list fetched from the URL, and uses
     * insertAllRadios for the list passed into the task.
     */
    void saveAllRadios(Context context, final List<Station> stations);

    /**
     * Insert the given radio list
     *
     * @param context the context on which the operation is executed
     * @param stations the radios to insert
     */
    int insertAllRadios(Context context, final List<Station> stations);


    /**
     * delete the given radio
     *
     * @param context the context on which the operation is executed
     * @param station the radio to delete
     */
    void deleteRadio(Context context, final Station station);
}
