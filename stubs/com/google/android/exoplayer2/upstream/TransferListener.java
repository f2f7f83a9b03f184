/* Stand-in for ExoPlayer 2.8 (not served): a plain player that keeps the state the app sets and renders nothing. */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
