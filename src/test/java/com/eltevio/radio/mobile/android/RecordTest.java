package com.eltevio.radio.mobile.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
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
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.service.RecordService;
import com.eltevio.radio.mobile.android.storage.SqlRecordRepository;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10, J11: recording the playing station; playing back and deleting recordings. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private RadioService radioService;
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
        tap(R.id.recordBtn);
        assertEquals(activity.getString(R.string.media_player_state_record_no_radio_playing),
                ShadowToast.getTextOfLatestToast());

        tap(R.id.playBtn);
        Host.idleUntil(radioService::isPlaying);
        tap(R.id.recordBtn);
        File folder = new File(RadioUtils.getRecordingDirectory(activity));
        Host.idleUntil(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        tap(R.id.recordBtn);
        recorder.onDestroy(); // the host's part: its last client unbound

        Recording stored = SqlRecordRepository.INSTANCE.getAlarms(activity).get(0);
        assertEquals("Jazz Lounge", stored.getTitle());
        File saved = new File(stored.getFilePath());
        assertTrue(saved.getName().endsWith(".mp3") && saved.length() > 0 && folder.equals(saved.getParentFile()));
    }

    /** J10 error path: a recording that cannot be written is reported as failed, not stored. */
    @Test
    public void unwritableRecordingFailsAndIsNotStored() throws IOException {
        // a file where the recording folder goes
        assertTrue(new File(Environment.getExternalStorageDirectory(), Host.app().getPackageName()).createNewFile());
        RecordService recorder = playJazzWithRecorder();

        tap(R.id.recordBtn);
        Host.idleUntil(() -> shadowOf(recorder).isStoppedBySelf());
        tap(R.id.recordBtn);
        recorder.onDestroy();

        assertEquals(activity.getString(R.string.media_player_state_record_error),
                text(activity.getWindow().getDecorView(), R.id.record_state));
        assertTrue(SqlRecordRepository.INSTANCE.getAlarms(activity).isEmpty());
    }

    /** J11: recordings listed, orphans removed; tap plays, stop resets; long press, delete, confirm removes. */
    @Test
    public void recordingsPlayBackAndDelete() throws IOException {
        Host.storage();
        radioService = Host.radioService();
        File folder = new File(RadioUtils.getRecordingDirectory(Host.app()));
        File orphan = new File(folder, "orphan.mp3");
        File file = new File(folder, "Jazz_Lounge-20240501_100000.mp3");
        assertTrue(orphan.createNewFile() && file.createNewFile());
        // the host's part: a device's decoder reads the length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Recording recording = new Recording();
        recording.setStation(Host.loadStations().get(0));
        recording.setTitle("Jazz Lounge");
        recording.setStartTime(new Date(124, 4, 1, 10, 0, 0));
        recording.setFilePath(file.getPath());
        SqlRecordRepository.INSTANCE.saveAlarm(Host.app(), recording);

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ImageButton play = records.findViewById(R.id.recordPlay);
        ListView list = records.findViewById(R.id.listView);
        Host.idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertFalse(orphan.exists());
        assertEquals("Jazz Lounge|01 May 2024 - 10:00:00|01:05",
                text(row, R.id.name) + "|" + text(row, R.id.start_time) + "|" + text(row, R.id.duration));

        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jazz Lounge", text(play.getRootView(), R.id.recordName));
        assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        records.findViewById(R.id.recordStop).performClick();
        assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        Host.idleUntil(() -> records.findViewById(R.id.action_record_delete) != null);
        records.findViewById(R.id.action_record_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> list.getChildCount() == 0);
        assertFalse(file.exists());
    }

    /** Opens the station list and plays its first station, Jazz Lounge. */
    private RecordService playJazzWithRecorder() {
        Host.storage();
        radioService = Host.radioService();
        // host step: the RecordService binder, bound with the playing station as RadioActivity binds it
        RecordService recorder = Host.bind(RecordService.class,
                new Intent(Host.app(), RecordService.class).putExtra("radio", Host.loadStations().get(0)));
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.radiosList);
        Host.idleUntil(() -> list.getChildCount() > 0);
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
