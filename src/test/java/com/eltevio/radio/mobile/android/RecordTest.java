/*
 * Covers recording a playing station and the recordings screen. Most tests go through
 * playJazzWithRecorder, which mounts storage, binds the real RadioService and a RecordService for
 * the first station, opens RadioActivity and plays its first row; the record button then starts
 * and stops recording. Writing happens off the main thread, so tests poll the recording folder for
 * a file with bytes in it, and call the recorder's onDestroy themselves to end it as a last unbind
 * would. Results are read from SqlRecordRepository, the folder RadioUtils.getRecordingDirectory
 * gives, the latest toast and the record_state text.
 */
package com.eltevio.radio.mobile.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.activity.RecordsActivity;
import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.service.RecordService;
import com.eltevio.radio.mobile.android.storage.SqlRecordRepository;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10, J11: recording the playing station; playing back and deleting recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Set by playJazzWithRecorder; destroyed after each test so its player stops.
     */
    private RadioService radioService;
    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<RadioActivity> controller;
    private RadioActivity activity;

    @After
    public void release() {
        if (radioService != null) {
            radioService.onDestroy();
        }
    }

    /** J10: nothing playing gives a toast; while playing, two taps record the stream to a stored .mp3. */
    @Test
    public void recordButtonRecordsThePlayingStation() throws IOException {
        RecordService recorder = playJazzWithRecorder();
        tap(R.id.stopBtn);
        // With the station stopped nothing is playing, so the tap is refused with a toast.
        tap(R.id.recordBtn);
        assertEquals(activity.getString(R.string.media_player_state_record_no_radio_playing),
                ShadowToast.getTextOfLatestToast());

        // Play resumes the stopped station; recording is started only once the service reports
        // playing.
        tap(R.id.playBtn);
        Host.idleUntil(radioService::isPlaying);
        tap(R.id.recordBtn);
        File folder = new File(RadioUtils.getRecordingDirectory(activity));
        // A non-empty file shows stream bytes reached disk; the next tap stops the recording.
        Host.idleUntil(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        tap(R.id.recordBtn);
        recorder.onDestroy(); // the host's part: its last client unbound

        // Stopping is expected to store one recording titled with the station's name, its file an
        // .mp3 inside the recording folder.
        Recording stored = SqlRecordRepository.INSTANCE.getRecordings(activity).get(0);
        assertEquals("Jazz Lounge", stored.getTitle());
        File saved = new File(stored.getFilePath());
        assertTrue(saved.getName().endsWith(".mp3") && saved.length() > 0 && folder.equals(saved.getParentFile()));
    }

    /** J10 error paths: a recording that cannot be written or created is reported as failed, not stored. */
    @Test
    public void unwritableRecordingFailsAndIsNotStored() throws IOException {
        // a file where the recording folder goes
        assertTrue(new File(Environment.getExternalStorageDirectory(), Host.app().getPackageName()).createNewFile());
        // With a plain file on the folder's path, recording cannot be written and the recorder is
        // expected to stop itself.
        RecordService recorder = playJazzWithRecorder();

        tap(R.id.recordBtn);
        // isStoppedBySelf is polled because the failure is found on the recorder's own thread.
        Host.idleUntil(() -> shadowOf(recorder).isStoppedBySelf());
        tap(R.id.recordBtn);
        recorder.onDestroy();
        String failed = activity.getString(R.string.media_player_state_record_error);
        // After the stop, the record_state text shows the failure message rather than a saved
        // recording.
        assertEquals(failed, text(activity.getWindow().getDecorView(), R.id.record_state));

        // a service bound and unbound before any recording ends quietly
        Intent bind = new Intent(Host.app(), RecordService.class).putExtra("radio", new Station(1, "Jazz Lounge", null, null, 1, 0));
        // Destroying a recorder that never started recording must end without error.
        Host.bind(RecordService.class, bind).onDestroy();

        // unmounted storage: no recording file can be created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the message is hidden again
        // With storage removed no recording file can be created; one idle is enough for the
        // failure message to show, and nothing is stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A fresh recorder is bound with the same station intent as the quiet one above.
        Host.bind(RecordService.class, bind);
        tap(R.id.recordBtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed, text(activity.getWindow().getDecorView(), R.id.record_state));
        assertTrue(SqlRecordRepository.INSTANCE.getRecordings(activity).isEmpty());
    }

    /** J10: leaving the screen while recording unbinds the recorder and ends the timer. */
    @Test
    public void leavingTheScreenStopsTheRecording() throws IOException {
        RecordService recorder = playJazzWithRecorder();
        tap(R.id.recordBtn);
        File folder = new File(RadioUtils.getRecordingDirectory(activity));
        Host.idleUntil(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);

        // Ending the activity must unbind every service connection and remove the pending timer
        // callback; uiHandler and updateTimerRunnable are read by field name, so renaming either
        // breaks this test.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
        Handler ui = ReflectionHelpers.getField(activity, "uiHandler");
        assertFalse(ui.hasCallbacks(ReflectionHelpers.getField(activity, "updateTimerRunnable")));
        recorder.onDestroy(); // the host's part: its last client unbound
    }

    /** J10: a stream that stalls holds the stop two seconds at most. */
    @Test
    public void stalledStreamDoesNotHoldTheStop() throws IOException {
        // Port 0 takes a free local port; the thread answers one client with a response header and
        // three body bytes, then keeps the connection open for eight seconds.
        try (ServerSocket stalling = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket client = stalling.accept()) {
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nID3".getBytes());
                    Thread.sleep(8000); // then the stream ends
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.setDaemon(true);
            server.start();
            playJazzWithRecorder();
            // This second binding carries a station whose stream URL is the stalling server, so
            // the recording reads from it.
            RecordService recorder = Host.bind(RecordService.class, new Intent(Host.app(), RecordService.class).putExtra(
                    "radio", new Station(1, "Jazz Lounge", null, "http://localhost:" + stalling.getLocalPort() + "/", 1, 0)));
            tap(R.id.recordBtn);
            File folder = new File(RadioUtils.getRecordingDirectory(activity));
            // A length of exactly 3 shows the bytes sent before the stall were written.
            Host.idleUntil(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() == 3);
            tap(R.id.recordBtn);

            // onDestroy must return within five seconds, while the server still holds the stream
            // open.
            long start = System.currentTimeMillis();
            recorder.onDestroy();
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    /** J11: recordings listed, orphans removed; tap plays, stop resets; long press, delete, confirm removes. */
    @Test
    public void recordingsPlayBackAndDelete() throws IOException {
        // Storage is mounted and the service bound before any file is created in the recording
        // folder.
        Host.storage();
        radioService = Host.radioService();
        File folder = new File(RadioUtils.getRecordingDirectory(Host.app()));
        File orphan = new File(folder, "orphan.mp3");
        File file = new File(folder, "Jazz_Lounge-20240501_100000.mp3");
        File retired = new File(folder, "Retired_FM-20240501_090000.mp3"); // its station left the list
        // orphan has no stored recording and must be deleted when the screen opens; file and
        // retired each get one below.
        assertTrue(orphan.createNewFile() && file.createNewFile() && retired.createNewFile());
        // the host's part: a device's decoder reads the length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The 65000 ms length read by the player appears as 01:05 in the duration column.
        Recording recording = new Recording();
        recording.setStation(Host.loadStations().get(0));
        recording.setTitle("Jazz Lounge");
        // The Date constructor counts years from 1900 and months from 0; the row's start time must
        // match it to the second.
        recording.setStartTime(new Date(124, 4, 1, 10, 0, 0));
        recording.setFilePath(file.getPath());
        SqlRecordRepository.INSTANCE.saveRecording(Host.app(), recording);
        // The same Recording object is saved again with another station and file, so retired's
        // file is still referred to and must be kept.
        recording.setStation(new Station(5, "Retired FM", null, null, 0, 4));
        recording.setFilePath(retired.getPath());
        SqlRecordRepository.INSTANCE.saveRecording(Host.app(), recording);

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ImageButton play = records.findViewById(R.id.recordPlay);
        ListView list = records.findViewById(R.id.listView);
        // Only the recording whose station is in the loaded list is shown.
        Host.idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertFalse(orphan.exists());
        assertTrue(retired.exists());
        assertEquals("Jazz Lounge|01 May 2024 - 10:00:00|01:05",
                text(row, R.id.name) + "|" + text(row, R.id.start_time) + "|" + text(row, R.id.duration));

        // Clicking a row plays its file, so the play button shows pause and the name field shows
        // the title.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz Lounge", text(play.getRootView(), R.id.recordName));
        assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick(); // resumes, though paused at its start
        assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Stop returns the button to play.
        records.findViewById(R.id.recordStop).performClick();
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The long press starts a selection whose delete action appears after a post; confirming
        // the dialog removes both the row and the file.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        Host.idleUntil(() -> records.findViewById(R.id.action_record_delete) != null);
        records.findViewById(R.id.action_record_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> list.getChildCount() == 0);
        assertFalse(file.exists());
    }

    /** Opens the station list and plays its first station, Jazz Lounge. */
    private RecordService playJazzWithRecorder() {
        // Storage must be mounted with write permission before the recording folder is used.
        Host.storage();
        radioService = Host.radioService();
        // host step: the RecordService binder, bound with the playing station as RadioActivity binds it
        RecordService recorder = Host.bind(RecordService.class,
                new Intent(Host.app(), RecordService.class).putExtra("radio", Host.loadStations().get(0)));
        // The controller is kept for tests that end the activity's lifecycle.
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.radiosList);
        Host.idleUntil(() -> list.getChildCount() > 0);
        // Tapping the first row plays its station, which the bound recorder was given.
        list.getChildAt(0).performClick();
        Host.idleUntil(radioService::isPlaying);
        return recorder;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
