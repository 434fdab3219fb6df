package com.eltevio.radio.mobile.android.task;

import android.content.Context;
import android.text.format.DateUtils;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous task used to retrieve all the radios from the website and
 * display the results
 */
public class RadioListLoadTask extends ContextAsyncTask<List<Station>, Void, List<Station>> {
    /**
     * Interface definition for a callback to be invoked when the radio list is loaded.
     */
    public interface LoadCallback<Result> {
        /**
         * Called when the load starts
         */
        void onLoadStarted();

        /**
         * Called when the load is complete
         */
        void onLoaded(Result data);
    }

    private final LoadCallback<List<Station>> callback;

    public RadioListLoadTask(Context context, LoadCallback<List<Station>> callback) {
        super(context, "", "");
        this.callback = callback;
    }

    /**
     * Only a single list argument counts as updated stations: it is inserted first and its
     * positions are carried over after a fetch. Any other argument count skips both steps.
     */
    protected List<Station> loadRadios(List<Station>... arg) {
        Map<Integer, Station> updatedStations = null;
        if (arg != null && arg.length == 1) {
            // Argument contains the updated station
            List<Station> updatedRadios = arg[0];
            SqlRadioRepository.INSTANCE.updateAllRadios(context, updatedRadios);

            // Put updated stations into a map
            updatedStations = new HashMap<>(updatedRadios.size());
            for (Station station : updatedRadios) {
                updatedStations.put(station.getStationId(), station);
            }
        }

        // Retrieve the stations from the database
        List<Station> stations = SqlRadioRepository.INSTANCE.getAllRadios(context);

        // Returns 0 when no update was ever stored, so the first run always fetches.
        long lastUpdate = AlarmPreferences.getLastUpdateDate(context);
        long currentTime = System.currentTimeMillis();

        // Strictly greater: exactly 3,600,000 ms since the last update does not count as outdated.
        boolean oneHourElapsed = currentTime - lastUpdate > DateUtils.HOUR_IN_MILLIS;

        // Database not populated yet or data outdated; fetch it now
        if (stations == null || stations.isEmpty() || oneHourElapsed) {
            // A network fetch happens on this path only: when the database is empty or the data is
            // outdated.
            String url = context.getResources().getString(R.string.app_radios_url);
            stations = SqlRadioRepository.INSTANCE.fetchRadiosFromUrl(context, url);
            // An empty fetch saves nothing and keeps the old timestamp, so the next load retries;
            // the empty list is then returned as is.
            if (!stations.isEmpty()) {
                // Carry over values from the updated stations
                if (updatedStations != null) {
                    for (Station station : stations) {
                        Station updatedStation = updatedStations.get(station.getStationId());
                        if (updatedStation != null) {
                            // Only the position is carried over, matched by station id; fetched
                            // stations with no match keep their fetched values.
                            station.setPosition(updatedStation.getPosition());
                        }
                    }
                }
                SqlRadioRepository.INSTANCE.saveAllRadios(context, stations);
                // Stores the time taken before the fetch, so the one-hour window counts from the
                // start of this load.
                AlarmPreferences.setLastUpdateDate(context, currentTime);
                // Refresh with updated data
                stations = SqlRadioRepository.INSTANCE.getAllRadios(context);
            }
        }
        return stations;
    }

    protected void notifyLoaded(List<Station> result) {
        // The result may be null when the background work threw or the network was unavailable.
        super.onPostExecute(result);
        callback.onLoaded(result);
    }

    /**
     *
     * {@inheritDoc}
     * <p/>
     * Ignores further processing if no connection is available
     */
    @Override
    protected void onPreExecute() {
        // onLoadStarted comes first: with no network super cancels and calls
        // onPostExecute(null), so onLoaded(null) then ends the flow.
        callback.onLoadStarted();
        super.onPreExecute();
    }

    @Override
    protected List<Station> runInBackground(List<Station>... args) {
        return loadRadios(args);
    }

    @Override
    protected void onPostExecute(List<Station> result) {
        notifyLoaded(result);
    }
}
