/*
 * Drives whole screens under Robolectric: a sleep timer that stops playback after the chosen time,
 * the about screen's contact, rating and share actions, the list screen's share, and the drawer's
 * links to each screen. Time moves forward by idling the main looper for a duration instead of
 * waiting, and each click is checked through the next intent the activity recorded as started.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.AboutActivity;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.activity.SleepTimerActivity;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14, J15, J16: sleep timer, about and share, and the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit makes a new instance for each test, so this field is read again for every test.
     */
    private final Context app = Host.app();

    /** J14: the chosen duration is stored and counted down; at the end playback stops and the choice resets. */
    @Test
    public void sleepTimerStopsPlayback() {
        Host.loadStations();
        RadioService service = Host.radioService();
        // The test clicks the first row of the list screen to start playback, then waits until the
        // service reports playing.
        RadioActivity list = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.radiosList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idleUntil(service::isPlaying);

        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        // Choosing 15 and saving stores 15 * 60000 = 900000 ms.
        timer.findViewById(R.id.timer15).performClick();
        timer.findViewById(R.id.save).performClick();
        assertEquals(15 * 60000, AlarmPreferences.getSleepAlarmDuration(app));
        // After one minute of looper time the remaining time reads 14: and playback goes on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(((TextView) timer.findViewById(R.id.timerRemaining)).getText().toString().startsWith("14:"));
        assertTrue(service.isPlaying());

        // The other 14 minutes reach the end: playback stops and the stored duration becomes -1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(service.isPlaying());
        assertEquals(-1, AlarmPreferences.getSleepAlarmDuration(app));
    }

    /** J15: contact mails, rating opens the store, share hands on the app's text; the list's share opens a chooser. */
    @Test
    public void aboutAndShare() {
        Host.shareTarget();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.appContact).performClick();
        // Started intents are taken in order, so the mail intent must be read before the rating
        // click adds the store intent.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertTrue(Intent.ACTION_SENDTO.equals(mail.getAction()) && "mailto".equals(mail.getScheme()));
        about.findViewById(R.id.appRating).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end with id= followed by this app's package name.
        assertTrue(store.getDataString().endsWith("id=" + app.getPackageName()));

        Menu menu = ((Toolbar) about.findViewById(R.id.toolbar)).getMenu();
        // Opening the share item fills its submenu; its item 0 is then chosen, and the sent text
        // must be the sharing message built from the app name and that same store link.
        menu.performIdentifierAction(R.id.action_share, 0);
        menu.findItem(R.id.action_share).getSubMenu().performIdentifierAction(0, 0);
        Intent shared = shadowOf(about).getNextStartedActivity();
        assertEquals(about.getString(R.string.app_sharing_listening_message, about.getString(R.string.app_name),
                store.getDataString()), shared.getStringExtra(Intent.EXTRA_TEXT));

        // The list screen's share item must start a chooser and not a fixed target.
        Host.radioService();
        RadioActivity list = Robolectric.buildActivity(RadioActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
    }

    /** J16: each drawer item opens its screen, which shows its views. */
    @Test
    public void drawerOpensEachScreen() throws Exception {
        Host.loadStations();
        Host.storage();
        Host.radioService();
        // From the about screen, all four drawer items lead to other screens.
        Activity from = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Menu drawer = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu();
        // Each pair is a drawer item and a view that only its screen has, and that view must be
        // shown once the screen is built.
        int[][] itemAndView = {{R.id.drawerRadio, R.id.radiosList}, {R.id.drawerRecords, R.id.recordPlay},
                {R.id.drawerAlarm, R.id.timeSelector}, {R.id.drawerTimer, R.id.timerDurations}};
        for (int[] pair : itemAndView) {
            drawer.performIdentifierAction(pair[0], 0);
            Intent next = shadowOf(from).getNextStartedActivity();
            // The class to build is read from the intent's component, so the loop needs no table
            // of activity classes.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            assertTrue(Robolectric.buildActivity(screen, next).setup().get().findViewById(pair[1]).isShown());
        }
    }
}
