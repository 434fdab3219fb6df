// Stand-in for ExoPlayer 2's DataSource: opens one URI as a stream of bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    /** Opens the URI; the stream belongs to this data source, which close() ends. */
    InputStream open(Uri uri) throws IOException;

    /** Closes what open() opened, or makes a later open() fail. Callable from any thread, twice. */
    void close();

    interface Factory {

        DataSource createDataSource();
    }
}
