/*
 * Checks playback from the station list. playFirstStation loads stations, binds the real
 * RadioService through Host, opens RadioActivity, taps the first row and waits until the service
 * reports playing. The state line, the play button's drawable, the posted notification and the
 * row's selection are read as the visible result of each control. Background work posts back to
 * the main looper, so waits go through Host.idleUntil instead of a single idle, and the service is
 * destroyed after each test.
 */
package com.eltevio.radio.mobile.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.service.RadioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3, J4, J18, J19: playing a station from the list, and what pauses or stops it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private RadioService service;
    private RadioActivity activity;

    /**
     * service stays null when a test fails before binding, hence the check.
     */
    @After
    public void release() {
        if (service != null) {
            service.onDestroy();
        }
    }

    /** J3: a tapped row's stream plays; state line, icon, notification and highlight follow. */
    @Test
    public void tapOnARowPlaysTheStation() {
        playFirstStation();

        // The state line is the station name, two spaces, then the state in brackets.
        assertEquals("Jazz Lounge  [Playing]", state());
        assertEquals(R.drawable.btn_pause,
                shadowOf(activity.findViewById(R.id.playBtn).getBackground()).getCreatedFromResId());
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Jazz Lounge", shown.extras.getString(Notification.EXTRA_TEXT));
        // The row is selected after a post, so it is polled rather than read at once.
        Host.idleUntil(() -> row(0).isSelected());
    }

    /** J4: play/pause, stop, next and previous. */
    @Test
    public void theFourButtonsControlPlayback() {
        playFirstStation();

        // Play toggles, pausing then resuming; after stop, next and previous each start a new
        // stream, so the test waits for playing again, and next from the first station lands on
        // Morning Rock.
        tap(R.id.playBtn);
        assertEquals("Jazz Lounge  [Paused]", state());
        tap(R.id.playBtn);
        assertTrue(service.isPlaying());
        tap(R.id.stopBtn);
        assertEquals("Jazz Lounge  [Idle]", state());
        tap(R.id.nextBtn);
        Host.idleUntil(service::isPlaying);
        assertEquals("Morning Rock  [Playing]", state());
        tap(R.id.previousBtn);
        Host.idleUntil(service::isPlaying);
        assertEquals("Jazz Lounge  [Playing]", state());
    }

    /** J18: unplugged headphones stop playback through the service's stop action. */
    @Test
    public void headphonesUnpluggedStopPlayback() {
        playFirstStation();
        // Clearing makes getNextStartedService below return the start sent by the receiver.
        shadowOf(Host.app()).clearStartedServices(); // the host counts the binding as a start

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1); // the host's part: deliver the start

        assertFalse(service.isPlaying());
        assertEquals("Jazz Lounge  [Idle]", state());
    }

    /** J19: focus loss stops, transient loss pauses, ducking lowers the volume; gain undoes each. */
    @Test
    public void audioFocusChangesReachThePlayer() {
        playFirstStation();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume 7 is the level ducking must drop to 1 and gain must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The listener from the last focus request is called directly, as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Jazz Lounge  [Paused]", state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Jazz Lounge  [Idle]", state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a full loss, gain restarts the stream asynchronously, hence the wait instead of an
        // assertion.
        Host.idleUntil(service::isPlaying);
    }

    /**
     * Stations are loaded and the service bound before the activity is built, so the activity
     * finds both; the first row is polled because the list fills after layout.
     */
    private void playFirstStation() {
        Host.loadStations();
        service = Host.radioService();
        assertFalse(service.isPlaying()); // asked before any station is set
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        Host.idleUntil(() -> row(0) != null);
        row(0).performClick();
        Host.idleUntil(service::isPlaying);
    }

    /**
     * Returns null while that position has not been laid out.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.radiosList)).getLayoutManager().findViewByPosition(position);
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.radio_state)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }
}
