// Stand-in for ExoPlayer 2's SimpleExoPlayer: opens the media source's URI on a background thread
// and reads its bytes, discarding them (there is no decoder and no sound output). It reports
// buffering, ready, ended, errors and idle to its listeners on the looper that created it.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {

    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    /** Guards the loader's wait for play to resume. */
    private final Object playLock = new Object();
    private volatile boolean playWhenReady;
    // The fields below are used on the handler's thread only.
    private int playbackState = Player.STATE_IDLE;
    /** Raised by each prepare, stop, error and release: results of older loads are dropped. */
    private int generation;
    private Loader loader;
    private boolean released;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Starts loading the source, replacing any previous one, and goes to buffering. */
    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        cancelLoading();
        loader = new Loader(generation, mediaSource.getUri(),
                mediaSource.getDataSourceFactory().createDataSource());
        Thread thread = new Thread(loader, "SimpleExoPlayer loader");
        thread.setDaemon(true);
        thread.start();
        setPlaybackState(Player.STATE_BUFFERING);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        synchronized (playLock) {
            this.playWhenReady = playWhenReady;
            playLock.notifyAll();
        }
        notifyStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** A live stream has no position to move to. */
    public void seekTo(long positionMs) {
    }

    /** Stops loading, closes the connection and goes back to idle. */
    public void stop() {
        cancelLoading();
        setPlaybackState(Player.STATE_IDLE);
    }

    /** Closes everything; nothing more is reported. */
    public void release() {
        released = true;
        cancelLoading();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void cancelLoading() {
        generation++;
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void onLoadError(IOException e) {
        cancelLoading();
        int errorGeneration = generation;
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        // A listener may already have prepared a new source: then that one's state stands.
        if (generation == errorGeneration) {
            setPlaybackState(Player.STATE_IDLE);
        }
    }

    /** Reads one source on its own thread and posts what happened to the player's handler. */
    private final class Loader implements Runnable {

        private final int loadGeneration;
        private final Uri uri;
        private final DataSource dataSource;
        private volatile boolean canceled;

        Loader(int loadGeneration, Uri uri, DataSource dataSource) {
            this.loadGeneration = loadGeneration;
            this.uri = uri;
            this.dataSource = dataSource;
        }

        @Override
        public void run() {
            try {
                InputStream in = dataSource.open(uri);
                byte[] buffer = new byte[8192];
                boolean ready = false;
                int read;
                while (!canceled && (read = in.read(buffer)) != -1) {
                    if (read > 0 && !ready) {
                        ready = true;
                        post(() -> setPlaybackState(Player.STATE_READY));
                    }
                    if (ready) {
                        awaitPlay();
                    }
                }
                post(() -> setPlaybackState(Player.STATE_ENDED));
            } catch (IOException e) {
                post(() -> onLoadError(e));
            } catch (RuntimeException e) {
                // HttpURLConnection may throw so when disconnected while connecting (a cancel).
                post(() -> onLoadError(new IOException(e)));
            } finally {
                dataSource.close();
            }
        }

        /** While paused there is nothing to play the bytes to: wait until play resumes. */
        private void awaitPlay() throws InterruptedIOException {
            synchronized (playLock) {
                while (!canceled && !playWhenReady) {
                    try {
                        playLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
            }
        }

        /** Runs the action on the player's thread unless this load was superseded meanwhile. */
        private void post(Runnable action) {
            if (canceled) {
                return;
            }
            handler.post(() -> {
                if (loadGeneration == generation && !released) {
                    action.run();
                }
            });
        }

        void cancel() {
            canceled = true;
            synchronized (playLock) {
                playLock.notifyAll();
            }
            // Closing may wait for a blocked read to return (HttpURLConnection), so not here.
            Thread closer = new Thread(dataSource::close, "SimpleExoPlayer closer");
            closer.setDaemon(true);
            closer.start();
        }
    }
}
