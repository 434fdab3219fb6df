// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: its data sources open a URI through
// java.net (HTTP by HttpURLConnection, sending the user agent; file: URIs too).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private static final int TIMEOUT_MILLIS = 8000;

    private final String userAgent;

    /**
     * The context is ignored, unlike ExoPlayer, which uses it to open asset: and content: URIs.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new UrlDataSource(userAgent);
    }

    private static final class UrlDataSource implements DataSource {

        private final String userAgent;
        private URLConnection connection;
        private InputStream stream;
        private boolean closed;

        UrlDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public InputStream open(Uri uri) throws IOException {
            // java.net opens only schemes it knows, such as http, https and file, so asset: and
            // content: URIs fail here.
            URLConnection opening = new URL(uri.toString()).openConnection();
            opening.setConnectTimeout(TIMEOUT_MILLIS);
            opening.setReadTimeout(TIMEOUT_MILLIS);
            opening.setRequestProperty("User-Agent", userAgent);
            synchronized (this) {
                if (closed) {
                    throw new IOException("Closed");
                }
                connection = opening;
            }
            // Connects; an HTTP error status (400 and up) throws.
            InputStream opened = opening.getInputStream();
            synchronized (this) {
                if (!closed) {
                    stream = opened;
                    return opened;
                }
            }
            opened.close();
            throw new IOException("Closed");
        }

        @Override
        public void close() {
            URLConnection closing;
            InputStream closingStream;
            synchronized (this) {
                closed = true;
                closing = connection;
                closingStream = stream;
                connection = null;
                stream = null;
            }
            try {
                if (closing instanceof HttpURLConnection) {
                    ((HttpURLConnection) closing).disconnect();
                } else if (closingStream != null) {
                    closingStream.close();
                }
            } catch (IOException ignored) {
                // Closed anyway.
            }
        }
    }
}
