// Stand-in for ExoPlayer 2's HlsMediaSource: no playlist parsing; its Factory opens the URI as a
// plain stream, the same source as ExtractorMediaSource.Factory makes.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {

    private HlsMediaSource() {
    }

    public static final class Factory extends ExtractorMediaSource.Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        /** Without playlist parsing there is no preparation to shorten: the flag changes nothing. */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }
    }
}
