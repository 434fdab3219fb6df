/*
 * Checks, under Robolectric, the rules the app's jobs rely on: merging a fetched list into the
 * station repository, wrapping next and previous over the application's station list, time and
 * seek-percent arithmetic, player-state texts, and the one-hour rule that decides whether a list
 * load fetches again. Every test reaches the repository singleton, the application object and the
 * preferences through Host.app(), and the asynchronous load is turned into a plain return value by
 * idling until its callback fires.
 */
package com.eltevio.radio.mobile.android;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;
import com.eltevio.radio.mobile.android.task.RadioListLoadTask;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a station whose logo and stream texts come from the number, so 4 gives logo4 and
     * stream4, with number - 1 as its last value; tests can then tell which copy a merge kept.
     */
    private static Station station(int number, String name, int state) {
        return new Station(number, name, "logo" + number, "stream" + number, state, number - 1);
    }

    /** The merge inserts new stations, updates known ones keeping favourite and position, deletes state 0. */
    @Test
    public void mergeInsertsUpdatesAndDeletes() {
        // The first save fills an empty repository with three stations, and reading back in stored
        // order puts station 2 at index 1.
        SqlRadioRepository.INSTANCE.saveAllRadios(Host.app(), new ArrayList<>(Arrays.asList(
                station(1, "One", 1), station(2, "Two", 1), station(3, "Three", 1))));
        Station two = SqlRadioRepository.INSTANCE.getAllRadios(Host.app()).get(1);
        // Station 2 becomes a favourite and gets position 7, so the next save can show that these
        // user fields survive a merge.
        SqlRadioRepository.INSTANCE.addFavorite(Host.app(), two);
        two.setPosition(7);
        SqlRadioRepository.INSTANCE.updateAllRadios(Host.app(), Arrays.asList(two));

        // In the second batch station 2 changes name and state, station 3 comes with state 0,
        // station 4 is new and station 1 is absent.
        SqlRadioRepository.INSTANCE.saveAllRadios(Host.app(), new ArrayList<>(Arrays.asList(
                station(2, "Two renamed", 2), station(3, "Three", 0), station(4, "Four", 1))));

        List<Station> stored = SqlRadioRepository.INSTANCE.getAllRadios(Host.app());
        // Three rows remain: station 1 stays though missing from the batch, station 3 goes for
        // state 0 and station 4 is added.
        assertEquals(3, stored.size());
        assertEquals("One", stored.get(0).getName());
        Station updated = stored.get(1);
        assertEquals("Two renamed", updated.getName());
        assertEquals(2, updated.getState());
        assertEquals("stream2", updated.getStreamUrl());
        assertTrue(updated.isFavorite());
        assertEquals(7, updated.getPosition());
        assertEquals(4, stored.get(2).getStationId());
        assertEquals("logo4", stored.get(2).getLogoUrl());
    }

    /** Next and previous wrap around the list, the favourites only when that filter is on. */
    @Test
    public void nextAndPreviousWrap() {
        // The list is set in the order c, a, b, so wrapping follows this order and not the station
        // numbers.
        MainApplication app = (MainApplication) Host.app();
        Station a = station(1, "A", 1), b = station(2, "B", 1), c = station(3, "C", 1);
        b.setFavorite(true);
        c.setFavorite(true);
        app.setStations(new ArrayList<>(Arrays.asList(c, a, b)));

        // Without the filter: next of a is b, next of c wraps to a, and previous of the first, c,
        // wraps to b.
        assertEquals(b, app.getNextStation(a, false));
        assertEquals(a, app.getNextStation(c, false));
        assertEquals(c, app.getPreviousStation(a, false));
        assertEquals(b, app.getPreviousStation(c, false));
        // With the filter only c and b count, in that order, so next of b wraps to c and next of c
        // is b.
        assertEquals(c, app.getNextStation(b, true));
        assertEquals(b, app.getNextStation(c, true));
        assertEquals(c, app.getPreviousStation(b, true));
        // a is no favourite, yet the filtered next is b, the favourite that follows a in the list
        // order.
        assertEquals(b, app.getNextStation(a, true));

        // With an empty list both directions give null, with or without the filter.
        app.setStations(new ArrayList<>());
        assertNull(app.getNextStation(a, false));
        assertNull(app.getPreviousStation(a, true));
    }

    /** Times print as [hh:]mm:ss; seek percentages convert in whole seconds. */
    @Test
    public void timeAndPercentArithmetic() {
        // 65000 ms is 1 min 5 s; 3725000 ms is 1 h 2 min 5 s, and only then is the hour part
        // printed.
        assertEquals("01:05", RadioUtils.formatTime(65000));
        assertEquals("01:02:05", RadioUtils.formatTime(3725000));
        // 50% of 125500 ms would be 62750 ms, but the duration counts as 125 whole seconds, and
        // half of that is truncated to 62 s.
        assertEquals(62000, RadioUtils.percentToMillis(50, 125500));
        // 61500 of 123000 ms is exactly half, but 61 s of 123 s is 49.59%, truncated to 49.
        assertEquals(49, RadioUtils.calculatePercent(61500, 123000));
    }

    /** Player states 1 to 4 read as texts; ready depends on play-when-ready; others read empty. */
    @Test
    public void playerStateTexts() {
        // State 1 reads idle whatever play-when-ready is; only state 3 splits into a play and a
        // pause text.
        assertEquals(Host.app().getString(R.string.media_player_state_idle), RadioUtils.getPlayerStateText(Host.app(), true, 1));
        assertEquals(Host.app().getString(R.string.media_player_state_buffering), RadioUtils.getPlayerStateText(Host.app(), true, 2));
        assertEquals(Host.app().getString(R.string.media_player_state_ready_play), RadioUtils.getPlayerStateText(Host.app(), true, 3));
        assertEquals(Host.app().getString(R.string.media_player_state_ready_pause), RadioUtils.getPlayerStateText(Host.app(), false, 3));
        assertEquals(Host.app().getString(R.string.media_player_state_ended), RadioUtils.getPlayerStateText(Host.app(), false, 4));
        // A state outside 1 to 4 gives the empty string, and so does a null context.
        assertEquals("", RadioUtils.getPlayerStateText(Host.app(), true, 5));
        assertEquals("", RadioUtils.getPlayerStateText(null, true, 1));
    }

    /** A load fetches only when the database is empty or the last update is over an hour old. */
    @Test
    public void loadFetchesOnlyWhenOutdated() {
        // The first stored station is renamed locally, so its name tells whether a later load read
        // the repository or fetched again and got Jazz Lounge.
        Host.loadStations();
        Station renamed = SqlRadioRepository.INSTANCE.getAllRadios(Host.app()).get(0);
        renamed.setName("Local name");
        SqlRadioRepository.INSTANCE.updateAllRadios(Host.app(), Arrays.asList(renamed));

        // 59 minutes ago is within the hour, so the load returns the stored list with the local
        // name.
        AlarmPreferences.setLastUpdateDate(Host.app(), System.currentTimeMillis() - 59 * 60 * 1000);
        assertEquals("Local name", load().get(0).getName());

        // 61 minutes ago is past the hour: the load fetches again, overwrites the local name and
        // records an update time within the last minute.
        AlarmPreferences.setLastUpdateDate(Host.app(), System.currentTimeMillis() - 61 * 60 * 1000);
        assertEquals("Jazz Lounge", load().get(0).getName());
        assertTrue(System.currentTimeMillis() - AlarmPreferences.getLastUpdateDate(Host.app()) < 60000);
    }

    /**
     * Runs a RadioListLoadTask and returns the list its callback hands over; the result goes into
     * a final list because the anonymous callback cannot assign a local variable.
     */
    private static List<Station> load() {
        List<List<Station>> results = new ArrayList<>();
        new RadioListLoadTask(Host.app(), new RadioListLoadTask.LoadCallback<List<Station>>() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoaded(List<Station> data) {
                results.add(data);
            }
        }).execute();
        // The callback arrives later, so the main looper is idled until it has fired, and the
        // first result must not be empty.
        Host.idleUntil(() -> !results.isEmpty());
        assertFalse(results.get(0).isEmpty());
        return results.get(0);
    }
}
