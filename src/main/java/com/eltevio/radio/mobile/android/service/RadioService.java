/*
 * Plays one station's stream through an ExoPlayer inside a media browser service, and reports
 * player changes to a single Listener. setRadio stores the station and prepares a paused player,
 * after which play, pause and stop drive it. preparePlayer creates the player lazily and rebuilds
 * the media source only when sourceNeedsReset is set. Audio focus callbacks pause, stop, duck or
 * resume playback from the same fields. While a client is bound, the service holds a wifi lock and
 * runs in the foreground with a notification. setListener must come before setRadio, since the
 * listener is called unchecked.
 */
package com.eltevio.radio.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.model.Station;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Radio Service
 */
public class RadioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {

  /**
   * Current station; null until the first setRadio. buildMediaSource, the notification and focus
   * handling all read it.
   */
  private Station radio;
  private MainApplication app;

  /**
   * Returned by onBind; clients cast it to LocalBinder to reach this instance.
   */
  private final IBinder binder = new RadioService.LocalBinder();
  /**
   * Static, so shared by all instances; play sets it, while pause, stop and releasePlayer clear
   * it. Focus loss copies it into resumeOnFocusGain.
   */
  private static boolean playing;

  private Listener listener;

  private AudioManager audioManager;
  private WifiManager wifiManager;
  private WifiManager.WifiLock wifiLock;

  /**
   * Set for a new player, after stop and after a player error; preparePlayer rebuilds the source
   * only while it is true.
   */
  private boolean sourceNeedsReset;
  /**
   * Music stream volume saved on each focus loss and written back on focus gain.
   */
  private int previousVolume = 0;
  private static boolean resumeOnFocusGain;

  private NotificationManager notificationManager;
  /**
   * Default channel id; on API 26 and up onCreate replaces it with a package-based id and
   * registers the channel, which every notification builder then uses.
   */
  private String channelId = "NotificationChannel-";
  private String channelName = "Notifications My Radio Android";
  /**
   * notify, startForeground and cancel all use this id, so they act on one notification.
   */
  private int notificationId = 23061983;
  private MediaSessionCompat.Token sessionToken;
  private MediaSessionCompat mediaSession;
  /**
   * One static handler that onCreate installs as the process-wide default CookieHandler.
   */
  private static final CookieManager cookieManager = new CookieManager();
  private PendingIntent contentIntent;

  /**
   * Class used for the client Binder.
   */
  public class LocalBinder extends Binder {
    public RadioService getService() {
      // Return this instance so clients can call public methods
      return RadioService.this;
    }
  }

  /**
   * Listener for Radio States
   * (playing/stopped/loading/error)
   */
  public interface Listener {

    /**
     * Called by setRadio once the new station's player is prepared.
     */
    void onRadioChanged(Station radio);
    /**
     * Forwarded from each ExoPlayer state change; playbackState is one of Player's STATE_
     * constants.
     */
    void onPlaybackStateChanged(Station radio, boolean playWhenReady, int playbackState);
    /**
     * Receives player errors after sourceNeedsReset is set, so the next preparePlayer rebuilds the
     * source.
     */
    void onError(Exception e);
  }

  static {
    // The policy is set once when the class loads, before any onCreate installs the manager.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
  }
  /**
   * Built in onCreate and passed to every HTTP data source factory in buildMediaSource.
   */
  private String userAgent;
  private SimpleExoPlayer player;
  /**
   * Created in onCreate and reused for every player that preparePlayer creates.
   */
  private TrackSelector trackSelector;

  /**
   * Example: after stop, the player exists but sourceNeedsReset is true, so the source is prepared
   * again; after pause, neither branch runs and only playWhenReady changes.
   */
  private void preparePlayer(boolean playWhenReady) {
    if (player == null) {
      player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
      player.addListener(this);
      // A new player has no source yet, so the branch below must run for it.
      sourceNeedsReset = true;
    }

    if (sourceNeedsReset) {
      MediaSource mediaSource = buildMediaSource();
      player.prepare(mediaSource);
      sourceNeedsReset = false;
    }

    player.setPlayWhenReady(playWhenReady);
  }

  /**
   * Show the playback notification
   */
  private void showNotification() {

    Notification notification = buildNotification();
    // Reusing notificationId replaces the shown notification rather than adding one.
    notificationManager.notify(notificationId, notification);
  }

  private Notification buildNotification() {

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
    notificationBuilder.setOngoing(false);
    notificationBuilder.setOnlyAlertOnce(true);
    // Tapping the notification opens RadioActivity through the intent built in onCreate.
    notificationBuilder.setContentIntent(contentIntent);
    notificationBuilder.setSmallIcon(R.drawable.img_radio_w);

    // Large icon: station image, or the scaled launcher icon
    Bitmap largeIcon;
    if (radio != null && radio.getLogoUrl() != null) {
      // loadImageSync loads the logo on the calling thread before the notification is built.
      largeIcon = ImageLoader.getInstance().loadImageSync(radio.getLogoUrl());
    } else {
      Bitmap launcherIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
      largeIcon = Bitmap.createScaledBitmap(launcherIcon,
              getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width),
              getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height), false);
      // The unscaled launcher bitmap is recycled once the scaled copy exists.
      launcherIcon.recycle();
    }
    notificationBuilder.setLargeIcon(largeIcon);
    notificationBuilder.setContentTitle(getString(R.string.app_name));
    notificationBuilder.setContentText(radio != null ? radio.getName() : "");
    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    return notificationBuilder.build();
  }

  private void updateSessionToken() throws RemoteException {
    // Compares the token the base class holds with the cached one. Example: on the first call the
    // cache is null and the fresh token non-null, so it is cached.
    MediaSessionCompat.Token freshToken = getSessionToken();
    if ((sessionToken == null && freshToken != null) ||
            (sessionToken != null && !sessionToken.equals(freshToken))) {
      sessionToken = freshToken;
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      // Clearing the field makes the next preparePlayer create a new player and rebuild the
      // source.
      player = null;
    }

    playing = false;
  }

  private MediaSource buildMediaSource() {
    String url = radio.getStreamUrl();
    Uri uri = Uri.parse(url);

    if (url.startsWith("rtmp")) {
      RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
      return new ExtractorMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(uri);
    }

    if (url.contains(".m3u") || url.contains(".m3u8")) {
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(app, userAgent);
      // Chunkless preparation lets HLS prepare from the playlist alone, without loading media
      // chunks first.
      return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
    }
    if (url.endsWith("ism") || url.endsWith("isml")) {
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(app, userAgent);
      return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }
    if (url.endsWith(".mpd")) {
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(app, userAgent);
      return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }
    // Default
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(app, userAgent);
    return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
  }

  // Root for media browser clients; none is offered
  @Override
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

    Log.d("== RadioService ->", "onGetRoot: clientPackageName=" + clientPackageName);
    // A null root makes MediaBrowserServiceCompat refuse the browser client's connection.
    return null;
  }

  // Player error
  @Override
  public void onPlayerError(ExoPlaybackException error) {
    // Flagged before the listener runs, so a play call made from onError already rebuilds the
    // source.
    sourceNeedsReset = true;
    listener.onError(error);
  }

  /**
   * Update current radio station and prepare the player
   * @param newRadio Station
   */
  public void setRadio(Station newRadio) {

    // An equal station changes nothing. For a new one the field is assigned first, because
    // buildMediaSource reads it; the old player is released and the new one prepared paused until
    // play.
    if (!newRadio.equals(radio))
    {
      radio = newRadio;
      releasePlayer();
      preparePlayer(false);

      app.logStationSelected(radio);
      listener.onRadioChanged(radio);
      showNotification();
    }
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  // Children of a media browser item
  @Override
  public void onLoadChildren(final String parentMediaId,
                final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
    Log.d("== RadioService ->", "OnLoadChildren: parentMediaId="+parentMediaId);

  }


  // Player state changed
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Each state change reaches the listener and refreshes the notification.
    listener.onPlaybackStateChanged(radio, playWhenReady, playbackState);
    showNotification();
  }

  public void play() {
    // Requests focus, then prepares the player and source as needed and starts playback.
    requestAudioFocus();
    preparePlayer(true);
    playing = true;
  }

  public void pause() {
    // Keeps the player and its source, so a later play resumes without rebuilding.
    preparePlayer(false);
    playing = false;
  }

  public void stop() {
    abandonAudioFocus();
    if (player != null) {
      player.setPlayWhenReady(false);
      player.stop();
      // Together with the reset flag this makes the next play or pause re-prepare the source from
      // scratch.
      player.seekTo(0L);
      sourceNeedsReset = true;
    }
    playing = false;
  }

  /**
   * Return true if radio Service is playing
   * @return Boolean
   */
  public boolean isPlaying() {

    // false before any station has set up a player
    return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
  }

  /**
   * Request Audio Focus
   * @return Boolean
   */
  public boolean requestAudioFocus() {

    // Asks for permanent focus on the music stream.
    int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
  }

  /**
   * Abandon Audio Focus
   * @return Boolean
   */
  public boolean abandonAudioFocus() {

    int result = audioManager.abandonAudioFocus(this);
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
  }

  /**
   * Called when audio focus changes
   * @param focusChange int
   */
  @Override
  public void onAudioFocusChange(int focusChange) {

    // Focus changes are ignored until a station has been set.
    if (radio != null)
    {
      switch (focusChange)
      {
        case AudioManager.AUDIOFOCUS_LOSS:
        {
          Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS");
          previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          // Remembers whether playback was on, so a later focus gain can restart it.
          resumeOnFocusGain = playing;

          stop();
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        {
          Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT");
          previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          resumeOnFocusGain = playing;

          pause();
          break;
        }
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        {
          Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
          previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

          // Ducking sets the music stream volume to 1 with no flags, so no volume UI is shown;
          // focus gain restores the saved volume.
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
          break;
        }

        case AudioManager.AUDIOFOCUS_GAIN:
        {
          Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_GAIN");

          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);

          if (resumeOnFocusGain) {
            // Cleared before play so a later gain does not restart playback again.
            resumeOnFocusGain = false;
            play();
          }
          break;
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {

    Log.i("== RadioService ->", "=== onBind() => " + this.toString());
    // The lock is reference counted by default, so it is acquired only when not held; onUnbind
    // releases it.
    if(!wifiLock.isHeld()) {
      wifiLock.acquire();
    }

    Notification notification = buildNotification();
    // Binding moves the service to the foreground with the same notification id that later updates
    // use.
    startForeground(notificationId, notification);

    return binder;
  }

  @Override
  public void onCreate() {

    Log.i("== RadioService ->", "=== onCreate() => " + this.toString());
    super.onCreate();

    this.app = (MainApplication) getApplication();
    userAgent = Util.getUserAgent(app, getPackageName());
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // WIFI_MODE_FULL keeps the wifi radio active while a client is bound.
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioServicelock");
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only on API 26 and up.
    if (Build.VERSION.SDK_INT >= 26)
    {
      channelId = "NotificationChannel-" + getApplicationContext().getPackageName();
      channelName = "Notifications " + getString(R.string.app_name);
      NotificationChannel channel = new NotificationChannel(channelId, channelName,
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(channel);
    }
    // Installs the shared cookie manager as the process-wide default only if it is not already
    // there.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
    trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

    mediaSession = new MediaSessionCompat(this, RadioService.class.getSimpleName());
    // Publishes the session token to the base class; updateSessionToken below caches it.
    setSessionToken(mediaSession.getSessionToken());
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    Context context = getApplicationContext();
    Intent intent = new Intent(context, RadioActivity.class);
    // The session's activity intent opens RadioActivity; it uses request code 99 and
    // FLAG_UPDATE_CURRENT.
    PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
    mediaSession.setSessionActivity(pi);

    try {
      updateSessionToken();
    } catch (RemoteException e) {
      // A RemoteException fails service creation as an IllegalStateException.
      throw new IllegalStateException("Could not create a MediaNotificationManager", e);
    }

    Intent notificationIntent = new Intent(this, RadioActivity.class);
    // CLEAR_TOP with SINGLE_TOP brings an existing RadioActivity to the front instead of stacking
    // a new instance.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP);
    contentIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 0);
  }

  @Override
  public void onDestroy() {

    Log.i("== RadioService ->", "=== onDestroy() => " + this.toString());

    // Releases the player, audio focus and media session before the superclass teardown.
    releasePlayer();
    abandonAudioFocus();
    // Removes the notification that binding and player updates kept showing.
    notificationManager.cancel(notificationId);
    mediaSession.release();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    Log.i("== RadioService ->", "=== onStartCommand() => " + this.toString());

    if (intent != null)
    {
      // "action_stop" stops playback but keeps the service, while "action_close" stops the service
      // itself; a null intent is skipped.
      if ("action_stop".equals(intent.getAction()))
      {
        stop();
      }
      else if ("action_close".equals(intent.getAction()))
      {
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent) {

    Log.i("== RadioService ->", "=== onUnbind() => " + this.toString());

    if(wifiLock.isHeld()) {
      // Released when a client unbinds, matching the acquire in onBind.
      wifiLock.release();
    }
    return super.onUnbind(intent);
  }
}
