/*
 * Checks the launch screen: with a network it fetches the stations, stores four of them with an
 * update time and finishes, and without one it shows the failure text and an update button whose
 * retry ends by opening the station list.
 */
package com.eltevio.radio.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.MainActivity;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher loads the station list and opens the station screen, or offers a retry. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void loadsStationsThenOpensTheList() {
        Host.network();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher finishes once the load is done, so the test idles until then before reading
        // the repository.
        Host.idleUntil(activity::isFinishing);

        List<Station> stored = SqlRadioRepository.INSTANCE.getAllRadios(Host.app());
        // Four stations are stored, with Jazz Lounge first.
        assertEquals(4, stored.size());
        assertEquals("Jazz Lounge", stored.get(0).getName());
        assertTrue(AlarmPreferences.getLastUpdateDate(Host.app()) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsFailureAndRetries() {
        Host.network();
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so the retry can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the failure text and the update button are there right after
        // setup.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button update = activity.findViewById(R.id.updateButton);
        assertEquals(activity.getString(R.string.app_radios_update_done_ko),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, update.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The retry loads again; the activity then finishes, and the next activity it started is
        // the station list.
        update.performClick();
        Host.idleUntil(activity::isFinishing);
        assertEquals(RadioActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
