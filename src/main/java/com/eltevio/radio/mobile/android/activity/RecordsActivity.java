/*
 * Lists saved recordings from SqlRecordRepository and plays the chosen one with a local
 * MediaPlayer, showing its title, start time, station logo, time labels and a progress bar. A list
 * tap, or the play action of the long-press contextual bar, resets the player to that recording's
 * file and prepares it; onPrepared then starts it and stops the bound RadioService. The playing
 * and paused flags decide what the play button does, and a Handler runnable refreshes progress
 * every 500 ms while playing. The service is bound in onCreate and unbound in onDestroy, which
 * also releases the player.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.adapter.ProgramListAdapter;
import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.storage.SqlRecordRepository;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.util.DateFormats;
import com.eltevio.radio.mobile.android.util.ImageHelper;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import java.util.List;

/**
 * Allows the user to select and playback saved Records.
 */
public class RecordsActivity extends BaseActivity {

    /**
     * Created on the activity's thread, so progressUpdater runs there and may update views.
     */
    private Handler handler = new Handler();

    private MediaPlayer player;
    /**
     * True from prepare until a pause, reset or failed prepare. When set, the play button pauses,
     * and the seek bar restarts progress updates after a drag.
     */
    private boolean playing;
    /**
     * Set by pausePlayback and cleared by resetPlayer: a paused track resumes, any other prepares.
     */
    private boolean paused;
    /**
     * Index into records of the long-pressed row while the contextual action bar is open, and -1
     * otherwise.
     */
    public int selectedPosition = -1;
    /**
     * Non-null while the contextual action bar is shown; further long presses are ignored until it
     * closes.
     */
    private ActionMode actionMode;

    private TextView messageView;
    private ListView listView;
    private ProgramListAdapter adapter;

    private TextView recordNameView;
    private TextView recordStartTimeView;
    private ImageView recordLogoView;

    private ImageButton playButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView currentDurationView;
    private TextView totalDurationView;

    private ServiceConnection serviceConnection;
    /**
     * Stays null until the connection callback delivers the service.
     */
    private RadioService radioService;

    private List<Recording> records;
    private Recording selectedRecord;
    /**
     * Takes the result of bindService, then is set true again on connect; onDestroy unbinds only
     * when it is set.
     */
    private boolean bound;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_records;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_menu_my_records_title;
    }

    /**
     * Schedules one run after 500 ms. Because the runnable reposts itself, a single call keeps
     * updates going until stopProgressUpdates.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 500L);
    }

    public void stopProgressUpdates() {
        // Removes every pending post of progressUpdater, including the one it reposted itself.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Previous execution state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("== RecordsActivity - ", "=== onCreate() => " + this.toString());
        super.onCreate(savedInstanceState);

        // Repository cleanup runs before the recordings are loaded for the list.
        SqlRecordRepository.INSTANCE.deleteUnusedFiles(this);

        records = SqlRecordRepository.INSTANCE.getRecordings(this);
        messageView = (TextView) findViewById(R.id.message);

        // Bind outlets: Controls and messages...
        recordNameView = (TextView) findViewById(R.id.recordName);
        recordStartTimeView = (TextView) findViewById(R.id.recordStartTime);
        recordLogoView = (ImageView) findViewById(R.id.recordLogo);

        currentDurationView = (TextView) findViewById(R.id.currentDuration);
        totalDurationView = (TextView) findViewById(R.id.totalDuration);

        // ...records list...
        listView = (ListView) findViewById(R.id.listView);

        listView.setOnItemClickListener((parent, view, position, id) -> RecordsActivity.this.onItemClick(parent, view, position, id));

        listView.setOnItemLongClickListener((parent, view, position, id) -> RecordsActivity.this.onItemLongClick(parent, view, position, id));

        adapter = new ProgramListAdapter(this, R.id.listView, R.layout.a_record_list_item, records);
        listView.setAdapter(adapter);
        // The message view is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(messageView);

        // ...player controls...
        playButton = (ImageButton) findViewById(R.id.recordPlay);
        playButton.setOnClickListener(view -> RecordsActivity.this.onPlayClick(view));

        stopButton = (ImageButton) findViewById(R.id.recordStop);
        stopButton.setOnClickListener(view -> RecordsActivity.this.onStopClick(view));

        progressBar = (SeekBar) findViewById(R.id.progressSeekBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Progress updates are held during the drag so the runnable does not move the
                // thumb while the user is moving it.
                stopProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int total = player.getDuration();
                // Turns the thumb position into a seek target in milliseconds, relative to the
                // track's total duration.
                int seekPos = RadioUtils.percentToMillis(seekBar.getProgress(), total);
                player.seekTo(seekPos);

                // Updates restart only while playing. A paused track keeps the new position, but
                // the bar is not refreshed until playback resumes.
                if (playing) {
                    startProgressUpdates();
                }
            }
        });

        // ...and finally the player and service connector.
        setupPlayer();
        bindRadioService();
    }

    @Override
    public void onDestroy() {
        Log.i("== RecordsActivity - ", "=== onDestroy() => " + this.toString());

        // Pending updates are removed before release so the runnable never reads a released
        // player.
        stopProgressUpdates();
        player.release();
        player = null;

        // Only unbind if the bind was made; unbindService on a connection that is not bound throws.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        super.onDestroy();
    }

    /**
     * Asks for confirmation before deleting the specified record.
     *
     * @param record Record to delete
     */
    private void showDeleteConfirmation(final Recording record) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.record_delete_confirmation_message));

        // The record is captured when the dialog opens, so the delete still targets it after the
        // action bar resets selectedPosition.
        builder.setPositiveButton(getString(R.string.action_delete_label), (di, i) -> RecordsActivity.this.onDeleteConfirmed(record, di, i));

        builder.setNegativeButton(getString(R.string.action_cancel_label), (di, i) -> RecordsActivity.dismissDialog(di, i));

        builder.create().show();
    }

    /**
     * Deletes the specified record.
     *
     * @param record Record to delete.
     */
    private void deleteRecord(Recording record) {
        // On success a toast confirms and the list is reloaded from the repository. On failure
        // only an error toast is shown and the list stays as it is.
        boolean done = SqlRecordRepository.INSTANCE.deleteRecording(this, record);
        if (done) {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_done_message), Toast.LENGTH_LONG).show();

            // Reload records and notify the list view.
            records.clear();
            // The existing list is cleared and refilled rather than replaced, then the adapter is
            // told its data changed.
            records.addAll(SqlRecordRepository.INSTANCE.getRecordings(this));
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.record_delete_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates and configures the media player.
     */
    private void setupPlayer() {
        try {
            player = new MediaPlayer();
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // The listeners call back into the activity: prepared starts playback, while errors
            // and completion both reset the player.
            player.setOnPreparedListener(mp -> RecordsActivity.this.onPrepared(mp));

            player.setOnErrorListener((mp, what, extra) -> RecordsActivity.this.onPlaybackError(mp, what, extra));
            player.setOnCompletionListener(mp -> RecordsActivity.this.onTrackCompleted(mp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindRadioService() {
        // Binding to the radio service.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
                radioService = binder.getService();
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // The binding stays until onDestroy unbinds it.
            }
        };
        // bound takes bindService's result at once, so onDestroy also unbinds a binding that was
        // requested but has not yet connected.
        bound = bindService(new Intent(this, RadioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Updates progress bar and durations controls.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Position and duration are read on each tick to fill both time labels and the bar,
            // then the runnable reposts itself after 500 ms.
            long position = player.getCurrentPosition();

            // Current duration
            String displayTime = RadioUtils.formatTime(position);
            currentDurationView.setText(displayTime);

            // Total duration.
            long duration = player.getDuration();
            displayTime = RadioUtils.formatTime(duration);
            totalDurationView.setText(displayTime);

            // Progress.
            int progress = RadioUtils.calculatePercent(position, duration);
            progressBar.setProgress(progress);

            handler.postDelayed(this, 500L);
        }
    };

    private boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("ERROR", "What: " + what + " Extra: " + extra);
        resetPlayer();
        // Returning true marks the error as handled, so the completion listener is not also called
        // for it.
        return true;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Choosing a row replaces the current recording and starts it from the beginning, even if
        // it is the same recording.
        selectedRecord = records.get(position);
        resetPlayer();
        prepare();
    }

    /**
     * Starts playing and updates the UI once the player is prepared.
     *
     * @param mediaPlayer Player's instance.
     */
    private void onPrepared(MediaPlayer mediaPlayer) {
        // start comes first, then startPlayback stops the radio service, starts progress polling
        // and fills the recording details.
        player.start();
        startPlayback();
    }

    private void onPlayClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        if (selectedRecord != null) {
            // Three cases: while playing, the button pauses; while paused, it resumes from the
            // current position; otherwise the player, which resetPlayer left with its data source
            // set, is prepared again.
            if (playing) {
                pausePlayback();
            } else if (paused) {
                resumePlayback();
            } else {
                prepare();
            }
        }
    }

    private void onStopClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Stop returns the player to its data-source-loaded state, so the next play prepares from
        // the start.
        if (selectedRecord != null) {
            resetPlayer();
        }
    }

    private void onTrackCompleted(MediaPlayer mediaPlayer) {
        // On completion the player rewinds the same way as Stop.
        resetPlayer();
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one contextual action bar is allowed at a time; returning false reports the long
        // press as not handled.
        if (actionMode != null) {
            return false;
        }

        // Start contextual action bar...
        selectedPosition = position;
        actionMode = startSupportActionMode(actionModeCallback);
        view.setSelected(true);

        return true;
    }

    /**
     * Action bar called when a record is selected.
     * It allows playback and deletion actions to be taken.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.records, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_record_play) {
                // Takes the same path as a list tap: reset to this record's file, then prepare.
                selectedRecord = records.get(selectedPosition);
                resetPlayer();
                prepare();
            } else if (item.getItemId() == R.id.action_record_delete) {
                Recording record = records.get(selectedPosition);
                showDeleteConfirmation(record);
            } else {
                return false;
            }

            // Action picked, so close the CAB
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedPosition = -1;
        }
    };

    // region Action handlers

    private void onDeleteConfirmed(Recording record, DialogInterface di, int i) {
        di.dismiss();
        deleteRecord(record);
    }

    private static void dismissDialog(DialogInterface di, int i) {
        di.dismiss();
    }

    // endregion

    // region Playback Control

    private void resetPlayer() {
        // Clearing both flags makes the next play click prepare rather than resume.
        playing = false;
        paused = false;
        try {
            // reset returns the player to its idle state, where setDataSource is allowed; the file
            // is loaded but not yet prepared.
            player.reset();
            player.setDataSource(selectedRecord.getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetUi();
    }

    private void resetUi() {
        stopProgressUpdates();
        playButton.setImageResource(R.drawable.btn_play);
        progressBar.setProgress(0);
        currentDurationView.setText(getString(R.string.media_player_start_time));
        totalDurationView.setText(getString(R.string.media_player_infinite_time));
    }

    private void prepare() {
        // playing is set before prepare, so it is already true when onPrepared starts the player.
        // A failed prepare sets it back to false.
        playing = true;
        try {
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            playing = false;
        }
    }

    private void startPlayback() {
        // The bound radio service is stopped before the controls switch to this recording.
        radioService.stop();
        startProgressUpdates();
        playButton.setImageResource(R.drawable.btn_pause);

        // Update the UI.
        recordNameView.setText(selectedRecord.getTitle());
        // The start time is shown in DateFormats.displayFormat, and the logo is loaded from the
        // recording's station URL.
        recordStartTimeView.setText(DateFormats.displayFormat.format(selectedRecord.getStartTime()));

        ImageHelper.display(selectedRecord.getStation().getLogoUrl(), recordLogoView);
    }

    private void pausePlayback() {
        try {
            player.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
        // paused is what lets the next play click resume instead of preparing again.
        paused = true;
        showPausedUi();
    }

    private void showPausedUi() {
        stopProgressUpdates();
        playButton.setImageResource(R.drawable.btn_play);
    }

    private void resumePlayback() {
        try {
            // Calling start on a paused player continues from where it stopped.
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = true;
        showPlayingUi();
    }

    private void showPlayingUi() {
        radioService.stop();
        startProgressUpdates();
        playButton.setImageResource(R.drawable.btn_pause);
    }

    // endregion
}
