// Stand-in for ExoPlayer 2's MediaSource: the URI to play and the data source factory to open it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
