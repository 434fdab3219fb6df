/*
 * Drives the station list screen against stored stations: order and row contents, favourite stars,
 * the favourites filter, search, drag reordering, refresh and the Back dialog. Before each test,
 * openList calls Host.loadStations and Host.radioService, builds RadioActivity and idles the main
 * looper. The helpers read rows through the RecyclerView's view holders, so a row must be bound
 * before row, name or names reach it.
 */
package com.eltevio.radio.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.adapter.StationRecyclerAdapter;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station list screen: J2, J5 to J9 and J17. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * Kept so a test can rebuild the screen or move it through pause and stop.
     */
    private ActivityController<RadioActivity> controller;
    private RadioActivity activity;
    private RecyclerView list;

    @Before
    public void openList() {
        Host.loadStations();
        Host.radioService();
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.radiosList);
        // Idling lets posted adapter updates run before a test reads rows.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // RecyclerView gives null for a position with no bound holder, so callers must idle first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads every adapter position, so each one must have a bound holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(name(i));
        }
        return names;
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** J2: stored stations in position order, with name, logo, error icon for state 2, star. */
    @Test
    public void showsStoredStationsInPositionOrder() {
        List<Station> stations = SqlRadioRepository.INSTANCE.getAllRadios(activity);
        for (Station station : stations) {
            // Position 10 - id reverses the ids: id 1 gets 9 and id 4 gets 6, so position order
            // puts station 4 first.
            station.setPosition(10 - station.getStationId());
        }
        SqlRadioRepository.INSTANCE.updateAllRadios(activity, stations);
        // The screen is rebuilt so it reads the repository after the new positions are written.
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.radiosList);
        idle();

        assertEquals("[Classic Hall, City News, Morning Rock, Jazz Lounge]", names().toString());
        // Only the first row shows the error icon, because its station is in state 2.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.error).getVisibility());
        ImageButton star = row(1).findViewById(R.id.favorite);
        assertEquals(R.drawable.img_btn_favorite_w, shadowOf(star.getDrawable()).getCreatedFromResId());
        ImageView logo = row(1).findViewById(R.id.logo);
        // The logo loads later, so the test waits for a bitmap 32 pixels wide.
        Host.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 32);
    }

    /** J5: the star writes the favourite flag and its icon follows. */
    @Test
    public void starTogglesFavorite() {
        ImageButton star = row(1).findViewById(R.id.favorite);
        star.performClick();
        idle();
        // The repository is read again after each click, so this checks the stored flag and not
        // the row.
        assertTrue(SqlRadioRepository.INSTANCE.getAllRadios(activity).get(1).isFavorite());
        assertEquals(R.drawable.img_btn_favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        idle();
        assertFalse(SqlRadioRepository.INSTANCE.getAllRadios(activity).get(1).isFavorite());
        assertEquals(R.drawable.img_btn_favorite_w, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /** J6: the favourites filter shows favourites only, or all, and is stored. */
    @Test
    public void favoritesFilterIsAppliedAndStored() {
        // Starring the third row, City News, makes it the only favourite before the filter is
        // turned on.
        row(2).findViewById(R.id.favorite).performClick();
        menu().performIdentifierAction(R.id.favorite, 0);
        idle();
        assertEquals("[City News]", names().toString());
        assertTrue(AlarmPreferences.isOnlyFavorite(activity));

        // The same menu item switches back to all four stations.
        menu().performIdentifierAction(R.id.favorite, 0);
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(AlarmPreferences.isOnlyFavorite(activity));
    }

    /** J7: the search field narrows the list shown, favourites only or all, to names containing the text, any case. */
    @Test
    public void searchNarrowsByName() {
        row(2).findViewById(R.id.favorite).performClick();
        menu().performIdentifierAction(R.id.favorite, 0);
        menu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu().findItem(R.id.action_search).getActionView();
        // No favourite contains rock, so the filtered list empties, and clearing the query brings
        // back the one favourite.
        search.setQuery("rOCk", false);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        search.setQuery("", false);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        // With the filter off, the query set again matches only Morning Rock among all stations,
        // whatever the case.
        menu().performIdentifierAction(R.id.favorite, 0);
        search.setQuery("rOCk", false);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Morning Rock", name(0));
        search.setQuery("", false);
        Host.idleUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    /** J8: a finished drag renumbers the positions, written to SQLite when the screen stops. */
    @Test
    public void dragReordersAndStopSavesPositions() {
        // The drag-drop manager's touch handling (the library's part) ends a drag with these calls.
        RecyclerViewDragDropManager dragDrop = ReflectionHelpers.getField(activity, "reorderHelper");
        ((StationRecyclerAdapter) ReflectionHelpers.getField(activity, "radioAdapter")).onMoveItem(0, 2);
        // The adapter move is made first and the finish event sent after it, the order in which a
        // real drag reports them.
        dragDrop.getOnItemDragEventListener().onItemDragFinished(0, 2, true);

        // Positions are written only when the screen stops, so it is paused and stopped before the
        // repository is read.
        controller.pause().stop();
        // Jazz Lounge moves from position 0 to 2 and the two rows below move up, so Morning Rock
        // gets 0 and City News gets 1.
        Host.idleUntil(() -> SqlRadioRepository.INSTANCE.getAllRadios(activity).get(0).getPosition() == 2);
        List<Station> stored = SqlRadioRepository.INSTANCE.getAllRadios(activity);
        assertEquals("Morning Rock", stored.get(1).getName());
        assertEquals(0, stored.get(1).getPosition());
        assertEquals(1, stored.get(2).getPosition());
    }

    /** J9: a refresh fetches the list again and toasts the count; with no network or no server the list stays. */
    @Test
    public void refreshReloadsOrKeepsTheList() {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.radiosListWrapper);
        menu().performIdentifierAction(R.id.refresh, 0);
        Host.idleUntil(() -> !refresh.isRefreshing());
        // A successful refresh shows a toast with the fetched count, 4.
        assertEquals(activity.getString(R.string.app_radios_update_done_ok, 4), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network the refresh leaves no spinner running and the four rows stay.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu().performIdentifierAction(R.id.refresh, 0);
        idle();
        assertFalse(refresh.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Starting and then stopping the server leaves nothing to answer, so the refresh fails,
        // the spinner ends and the list keeps its four rows.
        StationServer.start().stop();
        menu().performIdentifierAction(R.id.refresh, 0);
        Host.idleUntil(() -> !refresh.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** J17: Back asks; cancel stays, minimize moves to back, exit closes the service and screen. */
    @Test
    public void backAsksBeforeLeaving() {
        activity.onBackPressed();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, and the screen stays.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button minimizes with a toast, and the screen stays.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(activity.getString(R.string.app_minimize_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The last started service intent must carry action_close; the screen then finishes and
        // the home screen is started.
        Intent close = shadowOf(Host.app()).getAllStartedServices().get(shadowOf(Host.app()).getAllStartedServices().size() - 1);
        assertEquals("action_close", close.getAction());
        assertTrue(activity.isFinishing());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());
    }
}
