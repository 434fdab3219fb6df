// Stand-in for ExoPlayer 2's RTMP extension's RtmpDataSourceFactory: there is no RTMP transport
// here, so its data sources always fail to open.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                throw new IOException("No RTMP transport for " + uri);
            }

            @Override
            public void close() {
            }
        };
    }
}
