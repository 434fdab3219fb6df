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
     * Marks the given radio as a favorite
     *
     * @param context the context on which the operation is executed
     * @param station the radio to mark
     */
    void addFavorite(Context context, final Station station);
    /**
     * RadioListLoadTask uses this to store the whole list fetched from the URL, and uses
     * updateAllRadios for the list passed into the task.
     */
    void saveAllRadios(Context context, final List<Station> stations);

    /**
     * Update the given radio list
     *
     * @param context the context on which the operation is executed
     * @param stations the radios to update
     */
    int updateAllRadios(Context context, final List<Station> stations);


    /**
     * Removes the given radio from the favorites
     *
     * @param context the context on which the operation is executed
     * @param station the radio to unmark
     */
    void removeFavorite(Context context, final Station station);
}
