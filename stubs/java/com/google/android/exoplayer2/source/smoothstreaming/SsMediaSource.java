// Stand-in for ExoPlayer 2's SsMediaSource (SmoothStreaming): no manifest parsing; its Factory
// opens the URI as a plain stream, the same source as ExtractorMediaSource.Factory makes.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource {

    private SsMediaSource() {
    }

    public static final class Factory extends ExtractorMediaSource.Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }
    }
}
