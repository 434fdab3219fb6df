/*
 * Static helpers for the radio app: converting between playback percentages and positions,
 * formatting times, building recording file paths on external storage, mapping player states to
 * text, checking the network, and creating share, feedback, store and ad intents or requests. The
 * methods keep no state of their own. createRecordingFilePath relies on getRecordingDirectory and
 * DateFormats, while shareStation and shareApp build on createShareIntent, where a null station
 * selects the app-wide message.
 */
package com.eltevio.radio.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdRequest;
import com.eltevio.maradio.android.R;
import com.eltevio.radio.mobile.android.model.Station;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class RadioUtils {

    /**
     * Works in whole seconds: the duration is truncated to seconds, the percentage is applied, and
     * the result is truncated again. So 50 percent of 125,500 ms gives 125 s, then 62.5, then 62,
     * returning 62,000 ms.
     */
    public static int percentToMillis(int percent, int durationInMillis) {
        int durationInSecond = durationInMillis / 1000;
        int millis = (int) ((percent / 100.0) * durationInSecond);
        return millis * 1000;
    }

    public static int calculatePercent(long currentPositionInMillis, long durationInMillis) {
        // Both values are cut to whole seconds first, so 30,999 ms of 120,000 ms gives 30 / 120 =
        // 0.25, returned as 25. A duration under one second divides by zero in double arithmetic:
        // the result is NaN, giving 0, when the position is also under a second, and otherwise
        // Infinity, giving Integer.MAX_VALUE.
        int currentPositionInSecond = (int) (currentPositionInMillis / 1000);
        int durationInSecond = (int) (durationInMillis / 1000);
        // calculating percentage
        return Double.valueOf(((double) currentPositionInSecond / durationInSecond) * 100).intValue();
    }

    public static long getMediaDuration(Context context, String uri) {
        long duration = 0;
        MediaPlayer mediaPlayer = null;
        // Any failure, including MediaPlayer.create returning null for an unplayable uri, is
        // caught and printed, which leaves the result at 0.
        try {
            mediaPlayer = MediaPlayer.create(context, Uri.parse(uri));
            duration = mediaPlayer.getDuration();

            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Return a millis value
        return duration;
    }

    public static Intent createShareIntent(Context context, Station station) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String message;
        // A non-null station selects the message naming that station; null, as passed by
        // createAppShareIntent and shareApp, selects the app-only message. Both variants link to
        // the store page built from this app's package name.
        if(station != null) {
            String appName = context.getString(R.string.app_name);
            String appMarketUrl = String.format("https://market.android.com/details?id=%s", context.getPackageName());
            message = context.getString(R.string.app_sharing_listening_radio_message, station.getName(), appName, appMarketUrl);
        } else {
            String appMarketUrl = String.format("https://market.android.com/details?id=%s", context.getPackageName());
            message = context.getString(R.string.app_sharing_listening_message, context.getString(R.string.app_name), appMarketUrl);
        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }

    public static AdRequest createAdRequest() {
        return new AdRequest
                .Builder()
                .build();
    }

    public static String formatTime(long millis) {
        StringBuilder builder = new StringBuilder();

        // Splits millis into hours, minutes and seconds. For 3,725,000 ms that is 1, 2 and 5,
        // giving 01:02:05, while 65,000 ms has no hour part and gives 01:05. Minutes and seconds
        // are always two digits, and hours appear only when above zero.
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) (millis % (1000 * 60 * 60) / (1000 * 60));
        int seconds = (int) (millis % (1000 * 60 * 60) % (1000 * 60) / 1000);

        if (hours > 0) {
            builder.append(hours < 10 ? "0" : "").append(hours).append(":");
        }
        builder.append(minutes < 10 ? "0" : "").append(minutes).append(":");
        builder.append(seconds < 10 ? "0" : "").append(seconds);

        return builder.toString();
    }

    public static String createRecordingFilePath(Context context, Station station, Date buildDate) throws IOException {

        // Throws the IOException from getRecordingDirectory before any name is built, so no path
        // is returned when storage is unusable.
        String recordingFolderPath = getRecordingDirectory(context);
        // Only spaces become underscores, so a station named Radio One yields
        // <directory>/Radio_One-<yyyyMMdd_HHmmss>.mp3.
        String radioName = station.getName().replaceAll(" ", "_");
        String dateString = DateFormats.fileNameFormat.format(buildDate);

        StringBuilder builder = new StringBuilder(recordingFolderPath);
        builder.append("/").append(radioName).append("-").append(dateString).append(".mp3");

        return builder.toString();
    }

    public static String getPlayerStateText(Context context, boolean playWhenReady, int playerState) {
        // Returned unchanged when the context is null or the state is not one of the four player states.
        String statusText = "";
        if (context != null) {
            int stateStringId;
            switch (playerState) {
                case Player.STATE_IDLE:
                    stateStringId = R.string.media_player_state_idle;
                    break;
                case Player.STATE_BUFFERING:
                    stateStringId = R.string.media_player_state_buffering;
                    break;
                case Player.STATE_READY:
                    // STATE_READY is the only one whose text depends on playWhenReady.
                    stateStringId = playWhenReady ? R.string.media_player_state_ready_play
                            : R.string.media_player_state_ready_pause;
                    break;
                case Player.STATE_ENDED:
                    stateStringId = R.string.media_player_state_ended;
                    break;
                default:
                    return statusText;
            }
            statusText = context.getString(stateStringId);
        }

        return statusText;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // False when there is no active network; true while it is connected or still connecting.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void showConnectionError(Context context) {
        Toast.makeText(context, context.getString(R.string.app_connection_error),
                Toast.LENGTH_LONG).show();
    }

    public static void shareStation(Context context, Station station) {
        // Wraps the share intent in a chooser titled with the share label; a null station shares
        // the app instead.
        context.startActivity(Intent.createChooser(
                createShareIntent(context, station),
                context.getString(R.string.action_share_label)));
    }

    public static Intent createAppShareIntent(Context context) {
        return createShareIntent(context, null);
    }

    public static void shareApp(Context context) {
        shareStation(context, null);
    }

    public static void sendFeedback(Context context) {
        // ACTION_SENDTO with a mailto uri limits the targets to email apps; the subject combines
        // the app name and version, and the body is empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
        String messageSubject = context.getString(R.string.app_feedback_message_subject,
                context.getString(R.string.app_name),
                context.getString(R.string.app_version));
        intent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(intent);
    }

    public static void openMarketPage(Context context) {
        // Opens the store listing for this app's own package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                String.format("https://market.android.com/details?id=%s", context.getPackageName())));
        context.startActivity(intent);
    }

    /**
     * Get the proper directory to store recording files
     * @param context the Android context
     * @return the path to a proper directory to store recording files
     */
    public static String getRecordingDirectory(Context context) throws IOException {

        // check if SDCard is not mounted, we should throw an exception
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only MEDIA_MOUNTED passes, so read-only or removed storage throws here.
            throw new IOException("Unable to access device SDCard.");
        }

        // The directory is named after the package and sits at the top of external storage; mkdirs
        // creates it along with any missing parents.
        File file = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        // Create the file storage directory if it does not exist
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("Failed to create directory.");
        }

        return file.getPath();
    }
}
