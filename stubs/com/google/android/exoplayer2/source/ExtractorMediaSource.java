/* Stand-in for ExoPlayer 2.8 (not served): a plain player that keeps the state the app sets and renders nothing. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler, Object eventListener) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
