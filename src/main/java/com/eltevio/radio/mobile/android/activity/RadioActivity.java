/*
 * Runs the main radio screen. It lists stations in a list that can be filtered, reordered by
 * dragging and refreshed by swiping, drives a bound playback service, and starts a recording
 * service on demand. onCreate loads remote config and an interstitial ad, builds the views from
 * stations stored in the SQL repository, and binds RadioService. Station clicks and next/previous
 * go through playRadio, which may first show an ad whose close resumes startPlayback. Service
 * callbacks update the buttons, the status text and the recording timer. currentRadio, isRecording
 * and the two bound flags are shared by every handler, and onStop persists the station list in the
 * background.
 */
package com.eltevio.radio.mobile.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.adapter.StationRecyclerAdapter;
import com.eltevio.radio.mobile.android.decoration.DividerItemDecoration;
import com.eltevio.radio.mobile.android.model.Recording;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.receiver.HeadsetReceiver;
import com.eltevio.radio.mobile.android.scroll.ImageScrollListener;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.service.RecordService;
import com.eltevio.radio.mobile.android.storage.AlarmPreferences;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;
import com.eltevio.radio.mobile.android.task.RadioListLoadTask;
import com.eltevio.radio.mobile.android.util.ActivityLauncher;
import com.eltevio.radio.mobile.android.util.RadioUtils;

import java.io.Serializable;
import java.util.List;

public class RadioActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        StationRecyclerAdapter.OnStationClickListener, RadioListLoadTask.LoadCallback<List<Station>>,
        RadioService.Listener, RecordService.Listener {

    /**
     * Created on the thread that builds the activity, so both runnables below run on the UI thread
     * and can touch views.
     */
    private Handler uiHandler = new Handler();
    /**
     * selectionLocked makes onStationClicked ignore clicks while true. isRecording is set as soon
     * as a record bind is requested, before the service connects, so the record button toggles at
     * once. The bound flags decide whether an unbind is due.
     */
    private boolean selectionLocked, isRecording, isRadioBound, isRecordBound;

    private FirebaseRemoteConfig remoteConfig;
    private InterstitialAd interstitialAd;

    /**
     * Epoch milliseconds taken from the Recording itself, so the elapsed time shown matches the
     * service's own start time.
     */
    private long recordStartTime;
    /**
     * Counts calls to playRadio and is compared modulo the remote-config value to decide when an
     * interstitial is shown.
     */
    private int playCount;

    private HeadsetReceiver headsetReceiver;

    private MainApplication application;

    private TextView radioStateText, recordStateText;
    private Button playButton, stopButton, nextButton, previousButton, recordButton;
    private RadioService radioService;
    private ServiceConnection radioServiceConnection;
    private RecordService recordService;
    private ServiceConnection recordServiceConnection;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView radiosList;
    private StationRecyclerAdapter radioAdapter;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private RecyclerViewDragDropManager reorderHelper;

    /**
     * The station all controls act on. While it is null, play, stop, next, previous and record do
     * nothing. It is set by playRadio, by an alarm launch, or by the service through
     * onRadioChanged.
     */
    private Station currentRadio;
    /**
     * Posted 2000 ms after a recording finishes or fails, so the final message stays visible
     * briefly before the line collapses.
     */
    private Runnable hideStateRunnable = () -> {
        recordStateText.setText("");
        recordStateText.setVisibility(View.GONE);
    };
    /**
     * Reposts itself every 1000 ms until onRecordingStopping, onRecordingFailed or onDestroy
     * removes it. For example, 65000 ms after the start it appends RadioUtils.formatTime(65000) to
     * the starting label.
     */
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedMillis = System.currentTimeMillis() - recordStartTime;
            recordStateText.setText(getString(R.string.media_player_state_record_starting) + RadioUtils.formatTime(elapsedMillis));

            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Recording starts or stops only through the permission check, so it never begins without
     * storage access.
     */
    private void onRecordClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        checkRecordPermission();
    }

    /**
     * Activating makes the fetched values visible to getLong in playRadio. On failure the values
     * in effect stay as they were, at first the XML defaults.
     */
    private void onRemoteConfigFetched(Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("== RadioActivity ->", "Remote Config Fetch Succeeded");

            // Once the config is fetched, activate it.
            remoteConfig.activateFetched();
        } else {
            Log.d("== RadioActivity ->", "Remote Config Fetch failed");
        }
    }

    /**
     * A recording stops before the switch because the recording service was bound with the
     * previous station. Nothing happens when no station is current or the application has no
     * previous station to offer.
     */
    private void onPreviousClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (isRecording) {
                stopRecording();
            }
            // If preference is set then the favorites stations will the only concern
            boolean onlyFavorite = AlarmPreferences.isOnlyFavorite(this);

            Station radio = application.getPreviousStation(currentRadio, onlyFavorite);
            if (radio != null) {
                playRadio(radio);
            }
        }
    }

    /**
     * Called for every playback state callback; radio must be non-null because its name is read
     * unconditionally.
     */
    private void updatePlayerState(Station radio, boolean isPlaying, int state) {
        // choose the play/pause icon from the playback state
        switch (state) {
            // Only STATE_READY consults isPlaying. STATE_BUFFERING always shows pause, and
            // STATE_IDLE and STATE_ENDED always show play. Any other state leaves the icon as it
            // was, but the text below is still updated.
            case Player.STATE_READY:
                if (isPlaying) {
                    playButton.setBackgroundResource(R.drawable.btn_pause);
                } else {
                    playButton.setBackgroundResource(R.drawable.btn_play);
                }
                break;
            case Player.STATE_BUFFERING:
                playButton.setBackgroundResource(R.drawable.btn_pause);
                break;
            case Player.STATE_IDLE:
                playButton.setBackgroundResource(R.drawable.btn_play);
                break;
            case Player.STATE_ENDED:
                playButton.setBackgroundResource(R.drawable.btn_play);
                break;
        }
        // Shows the station name, two spaces, then the state label from RadioUtils in square
        // brackets.
        radioStateText.setText(radio.getName() + "  [" + RadioUtils.getPlayerStateText(this, isPlaying, state) + "]");
    }

    /**
     * Mirrors onPreviousClick: it stops any recording, honours the favorites-only preference and
     * plays only when a next station exists.
     */
    private void onNextClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (isRecording) {
                stopRecording();
            }
            // If preference is set then the favorites stations will the only concern
            boolean onlyFavorite = AlarmPreferences.isOnlyFavorite(this);

            Station radio = application.getNextStation(currentRadio, onlyFavorite);
            if (radio != null) {
                playRadio(radio);
            }
        }
    }

    /**
     * currentRadio is set first so that a deferred startPlayback from onAdClosed plays this
     * station.
     */
    private void playRadio(Station radio) {
        currentRadio = radio;
        // show an interstitial ad every n played radios
        long nbRadios = remoteConfig.getLong("nbr_played_radios_interstitial");
        // The post-increment compares the count from before this call. With a value of 3, counts
        // 0,1,2,3,4 give remainders 0,1,2,0,1, so the ad shows on the 2nd, 5th, 8th… play. With a
        // value of 1 the remainder is always 0, so no ad shows. If no ad is loaded, playback
        // starts immediately.
        if (playCount++ % nbRadios == 1 && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            startPlayback();
        }
    }

    /**
     * Recording is stopped before playback so the recording does not outlive the stream it
     * captures.
     */
    private void onStopClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (currentRadio != null) {
            if (isRecording) {
                stopRecording();
            }
            radioService.stop();
        }
    }

    /**
     * Runs the database write off the UI thread. It writes the application's full list, including
     * positions renumbered after a drag.
     */
    private void saveRadioList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Persist the current stations
                SqlRadioRepository.INSTANCE.updateAllRadios(RadioActivity.this, application.getAllStations());
                return null;
            }
        }.execute();
    }

    /**
     * 43200 seconds is 12 × 3600. Until a fetch succeeds and is activated, getLong returns the
     * defaults set from XML just before.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Set default config values
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // fetch config every 12hours but not more (cooldown)
        remoteConfig
                .fetch(43200L)
                .addOnCompleteListener(task -> onRemoteConfigFetched(task));
    }

    /**
     * The ad is loaded once at startup and reloaded after every failure and every close, so a new
     * ad can be ready for the next modulo hit in playRadio.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.app_ad_unit_id_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("== RadioActivity ->", "=== onAdLoaded()");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("== RadioActivity ->", "=== onAdFailedToLoad()");
                // Load the next interstitial.
                loadInterstitialAd();
            }

            @Override
            public void onAdClosed() {
                Log.i("== RadioActivity ->", "=== onAdClosed()");
                // Load the next interstitial.
                loadInterstitialAd();

                // playRadio skipped playback when it showed the ad, so playback resumes here for
                // the station it stored.
                startPlayback();
            }
        });

        // Load ads into Interstitial Ads
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = RadioUtils.createAdRequest();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Must run after application is assigned, because it stores the repository stations there. It
     * reads the repository on the UI thread during creation.
     */
    private void initViews() {
        // Obtain references to the views
        radioStateText = (TextView) findViewById(R.id.radio_state);
        recordStateText = (TextView) findViewById(R.id.record_state);

        playButton = (Button) findViewById(R.id.playBtn);
        // The toggle asks the service whether it is playing rather than keeping local state. The
        // button icon changes later, when the service calls onPlaybackStateChanged.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (currentRadio != null) {
                    if (isRecording) {
                        stopRecording();
                    }
                    if (radioService.isPlaying()) {
                        radioService.pause();
                    } else {
                        radioService.play();
                    }
                }
            }
        });

        stopButton = (Button) findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(view -> onStopClick(view));

        nextButton = (Button) findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(view -> onNextClick(view));

        previousButton = (Button) findViewById(R.id.previousBtn);
        previousButton.setOnClickListener(view -> onPreviousClick(view));

        recordButton = (Button) findViewById(R.id.recordBtn);
        recordButton.setOnClickListener(view -> onRecordClick(view));

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.radiosListWrapper);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(R.color.colorPrimaryDark, R.color.dark_gray);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.dark_gray);

        radiosList = (RecyclerView) findViewById(R.id.radiosList);
        // Vertical items
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        radiosList.setLayoutManager(layoutManager);

        // Dragging starts only on a long press, so ordinary vertical moves keep scrolling the
        // list.
        reorderHelper = new RecyclerViewDragDropManager();
        reorderHelper.setInitiateOnMove(false);
        reorderHelper.setInitiateOnLongPress(true);
        // Let's use the same default shadow
        reorderHelper.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        reorderHelper.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                radiosList.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // disable reresh while dragging
                swipeRefresh.setEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int from, int to) {
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int from, int to) {
            }

            @Override
            public void onItemDragFinished(int from, int to, boolean changed) {
                radiosList.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // enable reresh at the end of swapping
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Pull-to-refresh is allowed only when the list is at its top (position 0, or -1
                // when empty), no drag is running and the search view is not shown. At position 3,
                // for example, a downward swipe scrolls instead of refreshing.
                swipeRefresh.setEnabled(firstVisibleItem <= 0 && !reorderHelper.isDragging() &&
                        (searchView == null || !searchView.isShown()));

                // These are the adapter's current station objects, so setting positions here
                // changes what saveRadioList later writes.
                List<Station> stations = radioAdapter.getStations();
                int i = 0;
                for (Station station : stations) {
                    // After a drag, each shown station's position is overwritten with its list
                    // index (0, 1, 2…). In favorites mode only the favorites are renumbered.
                    // onStop persists the stations.
                    station.setPosition(i++);
                }
            }
        });

        // The application keeps the full list, which next/previous, the favorites filter and
        // saving read from.
        final List<Station> stations = SqlRadioRepository.INSTANCE.getAllRadios(this);

        application.setStations(stations);
        // The adapter starts with either the favorites subset or every station, following the
        // stored preference.
        List<Station> dataset = AlarmPreferences.isOnlyFavorite(this) ?
                application.getFavoriteStations() : stations;
        radioAdapter = new StationRecyclerAdapter(this, dataset, this);

        // The drag manager works through its wrapped adapter, so the RecyclerView gets the
        // wrapper, not radioAdapter, and is attached to the manager only after that.
        RecyclerView.Adapter adapter = reorderHelper.createWrappedAdapter(radioAdapter);

        radiosList.setAdapter(adapter);
        reorderHelper.attachRecyclerView(radiosList);

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Capture visible items
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                swipeRefresh.setEnabled(firstVisibleItem <= 0 && !reorderHelper.isDragging() &&
                        (searchView == null || !searchView.isShown()));

                super.onScrolled(recyclerView, dx, dy);
            }
        };
        // The activity's own scroll listener is passed into ImageScrollListener, which is what
        // gets registered on the list.
        radiosList.addOnScrollListener(new ImageScrollListener(ImageLoader.getInstance(), true, false, scrollListener));
        radiosList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /**
     * isRadioBound is first taken from bindService's return value, so onDestroy can unbind even
     * before the connection callback arrives. radioService is usable only after
     * onServiceConnected.
     */
    private void bindRadioService() {
        radioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
                radioService = binder.getService();
                isRadioBound = true;
                // callback
                radioService.setListener(RadioActivity.this);
                // Start playback when the activity was started with a radio to play
                Boolean started = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("start");
                if (started) {
                    Serializable serializable = getIntent().getExtras().getSerializable("radioNumber");
                    if (serializable != null) {
                        // The serializable is unboxed to int and used as the station id. Playback
                        // waits for this callback because startPlayback needs the connected
                        // service.
                        int number = (int) serializable;
                        currentRadio = application.getStationById(number);
                        // The alarm's volume is a percentage of the music stream's maximum.
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Integer arithmetic. With a maximum of 15 and a volume of 60, this gives
                        // 15*60/100 = 9. Flags 0 means no volume UI is shown.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                maxVolume * getIntent().getExtras().getInt("volume") / 100, 0);
                        startPlayback();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // The binding stays until onDestroy unbinds it.
            }
        };

        Intent intent = new Intent(this, RadioService.class);
        isRadioBound = bindService(intent, radioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only the connection is built here. The bind happens in startRecording, and recording starts
     * only once the service connects.
     */
    private void createRecordConnection() {
        recordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RecordService.LocalBinder binder = (RecordService.LocalBinder) service;
                recordService = binder.getService();
                isRecordBound = true;
                // callback
                recordService.setListener(RadioActivity.this);
                // start recording
                recordService.startRecording();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                isRecordBound = false;
            }
        };
    }

    /**
     * Requires a connected radioService. The station is set before play so the service plays the
     * chosen one.
     */
    private void startPlayback() {
        radioService.setRadio(currentRadio);
        radioService.play();
    }

    /**
     * A recording needs a playing stream. The current station travels in the intent as the "radio"
     * extra, and without playback only a toast appears.
     */
    private void startRecording() {
        if (radioService.isPlaying()) {
            isRecording = true;
            Intent intent = new Intent(this, RecordService.class);
            intent.putExtra("radio", currentRadio);
            bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this, getString(R.string.media_player_state_record_no_radio_playing), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called at any time: the flag is always cleared, but unbindService runs only when the
     * record service had connected.
     */
    private void stopRecording() {
        isRecording = false;

        if (isRecordBound) {
            unbindService(recordServiceConnection);
            isRecordBound = false;
        }
    }

    /**
     * The dialog has three choices. Cancel closes it. Minimize moves the task to the back and
     * leaves playback running. Exit sends "action_close" to RadioService, finishes the activity
     * and opens the home screen.
     */
    private void showExitDialog() {
        // ask to leave
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.app_exit_confirmation_message));
        builder.setNegativeButton(getString(R.string.action_cancel_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.action_minimize_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(RadioActivity.this, getString(R.string.app_minimize_message), Toast.LENGTH_SHORT).show();
                dialog.dismiss();

                moveTaskToBack(false);
            }
        });
        builder.setPositiveButton(getString(R.string.action_exit_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_done_message), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(RadioActivity.this, RadioService.class);
                intent.setAction("action_close");

                // startService delivers the close action to the service while this activity's
                // binding is still held, before finish.
                startService(intent);
                finish();

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
            }
        });

        builder.create().show();
    }

    /**
     * With the permission granted, a click toggles: it stops an active recording or starts a new
     * one, and only when a station is current. Without it, the request path runs and a grant
     * starts recording from onRequestPermissionsResult.
     */
    private void checkRecordPermission() {
        // Check if the storage permission has been granted
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.e("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission is available. Starting recording.");
            // permission is available => start recording immediately.
            if (currentRadio != null) {
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        } else {
            // Permission is not available. Request it.
            requestStoragePermission();
        }
    }

    /**
     * Both branches use request code 123, which onRequestPermissionsResult matches. The rationale
     * snackbar stays until its OK action is tapped.
     */
    private void requestStoragePermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(RadioActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission
            // For example, if the request has been denied previously.
            Snackbar
                    .make(swipeRefresh, "WRITE_EXTERNAL_STORAGE access is required to start recording.", Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission again
                            ActivityCompat.requestPermissions(RadioActivity.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    123);
                        }
                    })
                    .show();
        } else {
            Log.e("== RadioActivity ->", "Permission is not available. Requesting WRITE_EXTERNAL_STORAGE permission.");
            // Request the permission
            ActivityCompat.requestPermissions(RadioActivity.this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        }
    }

    /*************************
     **** RadioService.Listener/RecordService.Listener/***
     **********************/
    @Override
    public void onRadioChanged(Station station) {
        // The service reports its station, so the adapter selection and scroll position follow it,
        // whoever made the change.
        currentRadio = station;
        radioAdapter.selectStation(station);
        // The position is read after selectStation so that it refers to the newly selected row.
        radiosList.scrollToPosition(radioAdapter.getSelectedPosition());
    }

    @Override
    public void onPlaybackStateChanged(Station station, boolean isPlaying, int playbackState) {
        updatePlayerState(station, isPlaying, playbackState);
    }

    /**
     * The button stays pressed for the whole recording. The timer starts right away and then
     * repeats every second.
     */
    @Override
    public void onRecordingStarted(Recording recording) {
        recordStateText.setVisibility(View.VISIBLE);
        recordButton.setPressed(true);
        // Start timer loop
        recordStartTime = recording.getStartTime().getTime();
        uiHandler.post(updateTimerRunnable);
    }

    @Override
    public void onRecordingStopping(Recording recording) {
        // Update text to show processing
        recordStateText.setText(getString(R.string.media_player_state_record_saving));
        // The timer is removed so that its next tick does not overwrite the saving message.
        uiHandler.removeCallbacks(updateTimerRunnable);
    }

    @Override
    public void onRecordingFinished(Recording recording) {
        recordButton.setPressed(false);
        recordStateText.setText(getString(R.string.media_player_state_record_finished));
        // Shows the finished message for 2 seconds, then clears and hides the line.
        uiHandler.postDelayed(hideStateRunnable, 2000);
    }

    @Override
    public void onRecordingFailed(Recording recording) {
        recordButton.setPressed(false);
        recordStateText.setText(getString(R.string.media_player_state_record_error));
        // A failure can arrive while the timer is still ticking, so it is removed here as well as
        // on stopping.
        uiHandler.removeCallbacks(updateTimerRunnable);
        uiHandler.postDelayed(hideStateRunnable, 2000);
    }

    @Override
    public void onError(Exception ex) {
        // Errors are only logged, and only when they carry a message.
        String msg = ex.getLocalizedMessage();
        if (msg != null) {
            Log.e("== RadioActivity ->", "=== onError: " + msg);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_radio;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    /*************************
     **** RadioListLoadTask.LoadCallback<List<Station>>/***
     **********************/
    @Override
    public void onLoadStarted() {
        // show intermediate message to the user while downloading radios
        swipeRefresh.setRefreshing(true);
        Toast.makeText(this, getString(R.string.app_radios_update_title), Toast.LENGTH_SHORT).show();
        // Move the last update date back by an hour
        AlarmPreferences.setLastUpdateDate(this, AlarmPreferences.getLastUpdateDate(this) - DateUtils.HOUR_IN_MILLIS);
    }

    @Override
    public void onLoaded(List<Station> result) {
        // A null result (no network) or an empty one (a failed fetch) keeps the list and only hides
        // the refresher.
        if (result == null || result.isEmpty()) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        Toast.makeText(this, getString(R.string.app_radios_update_done_ok, result.size()), Toast.LENGTH_SHORT).show();
        application.setStations(result);
        List<Station> dataset = AlarmPreferences.isOnlyFavorite(this) ?
                application.getFavoriteStations() : result;

        radioAdapter.clear();
        for (Station station : dataset) {
            radioAdapter.addStation(station);
        }
        radioAdapter.notifyDataSetChanged();
        // hide refresher
        swipeRefresh.setRefreshing(false);
    }

    /*************************
     **** SwipeRefreshLayout.OnRefreshListener/***
     **********************/
    @Override
    public void onRefresh() {
        // The current stations are handed to the load task; its callbacks land in onLoadStarted
        // and onLoaded.
        new RadioListLoadTask(this, this).execute(application.getAllStations());
    }

    /*************************
     **** StationRecyclerAdapter.OnStationClickListener/***
     **********************/
    @Override
    public void onStationClicked(Station station) {
        // Any recording is stopped before switching, because it was started for the old station.
        if (!selectionLocked) {
            if (isRecording) {
                stopRecording();
            }
            playRadio(station);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly. It always goes through the exit dialog.
        showExitDialog();
    }

    /*************************
     **** Activity's Lifecycle/***
     **********************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: application must be set before initViews reads it, remote config and the
        // ad must exist before any playRadio, and the record connection must exist before a record
        // click binds with it.
        super.onCreate(savedInstanceState);
        // Set our application globally accessible
        application = (MainApplication) getApplication();
        initRemoteConfig();
        initInterstitialAd();
        // GUI
        initViews();
        // bind services
        bindRadioService();
        createRecordConnection();
        // Headset receiver
        headsetReceiver = new HeadsetReceiver();
        // Listens for audio-becoming-noisy broadcasts. It is unregistered in onDestroy.
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favorite item is checked from the stored preference, so the menu matches the list
        // that initViews chose.
        getMenuInflater().inflate(R.menu.menu, menu);
        // favorites
        boolean checked = AlarmPreferences.isOnlyFavorite(this);
        MenuItem item = menu.findItem(R.id.favorite);
        item.setChecked(checked);
        // search
        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is open, the ad view is hidden and long-press dragging is turned
                // off, so a filtered list cannot be reordered. Collapsing restores both.
                adView.setVisibility(View.GONE);
                reorderHelper.setInitiateOnLongPress(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adView.setVisibility(View.VISIBLE);
                reorderHelper.setInitiateOnLongPress(true);
                return true;
            }
        });

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters the adapter. Returning false leaves default handling
                // in place.
                radioAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public void onDestroy() {
        // Unbinds only if the bind was made, also when the connection has not arrived yet.
        if (isRadioBound) {
            unbindService(radioServiceConnection);
            isRadioBound = false;
        }
        // An active recording is stopped and saved, and its timer no longer runs.
        stopRecording();
        uiHandler.removeCallbacks(updateTimerRunnable);

        // Pairs with registerReceiver in onCreate. Unregistering an unregistered receiver would
        // throw.
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Android does not toggle checkable menu items itself, so the check mark is flipped here.
        // The new state is saved and the list is rebuilt. The current station is selected again
        // because clearing the adapter loses the selection.
        if (item.getItemId() == R.id.favorite) {
            List<Station> dataset;
            Boolean onlyFavorite = false;
            if (item.isChecked()) {
                item.setChecked(false);
                dataset = application.getAllStations();
            } else {
                item.setChecked(true);
                onlyFavorite = true;
                dataset = application.getFavoriteStations();
            }

            AlarmPreferences.setOnlyFavorite(this, onlyFavorite);

            radioAdapter.clear();
            for (Station station : dataset) {
                radioAdapter.addStation(station);
            }
            radioAdapter.notifyDataSetChanged();
            if (currentRadio != null) {
                radioAdapter.selectStation(currentRadio);
            }
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            onRefresh();
            return true;
        } else if (item.getItemId() == R.id.about) {
            ActivityLauncher.launch(this, AboutActivity.class);
            return true;
        } else if (item.getItemId() == R.id.share) {
            RadioUtils.shareApp(this);
            return true;
        } else if (item.getItemId() == R.id.exit) {
            showExitDialog();
            // The dialog handles the exit, and this returns false rather than true.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 123 is handled. On a grant, recording starts directly, and startRecording
        // shows a toast if nothing is playing.
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start recording
                    Log.e("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was granted.");
                    startRecording();
                } else {
                    // permission denied
                    Log.e("== RadioActivity ->", "WRITE_EXTERNAL_STORAGE permission request was denied.");
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // The list is saved on every stop, so drag reorderings survive even if the process is
        // killed later.
        super.onStop();
        saveRadioList();
    }
}
