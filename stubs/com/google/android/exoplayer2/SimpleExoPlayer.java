/* Stand-in for ExoPlayer 2.8 (not served): a plain player that keeps the state the app sets and renders nothing. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    private MediaSource source;

    public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }
    public boolean getPlayWhenReady() { return playWhenReady; }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        this.source = source;
        if (resetPosition) { windowIndex = 0; positionMs = 0; }
    }

    public MediaSource getMediaSource() { return source; }
    public int getCurrentWindowIndex() { return windowIndex; }
    /**
     * The position does not advance over time, unlike ExoPlayer's, which moves during playback; it
     * stays where seekTo or prepare left it.
     */
    public long getCurrentPosition() { return positionMs; }
    public void release() { source = null; playWhenReady = false; }
}
