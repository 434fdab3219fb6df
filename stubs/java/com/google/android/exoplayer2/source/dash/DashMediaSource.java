// Stand-in for ExoPlayer 2's DashMediaSource: no manifest parsing; its Factory opens the URI as a
// plain stream, the same source as ExtractorMediaSource.Factory makes.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource {

    private DashMediaSource() {
    }

    public static final class Factory extends ExtractorMediaSource.Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }
    }
}
