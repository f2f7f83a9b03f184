/*
 * Plays a single YouTube video whose id comes from the launching intent. onCreate inflates the
 * layout, reads the id and starts initializing the player view. On success the video is cued.
 * Failures are handled by YouTubeFailureRecoveryActivity, which uses getPlayer to reinitialize the
 * same view after a recovery dialog.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.jalranex.droidtranslator.R;

public class YoutubeActivity extends YouTubeFailureRecoveryActivity {

    /**
     * Replaced in onCreate by the value from the intent extras.
     */
    private String videoId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras that include this key; otherwise the id cannot be
        // read.
        videoId = extras.getString("youtube_video_id_key");

        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    protected YouTubePlayer.Provider getPlayer() {
        // Returns the same view that onCreate initialized, so the base class reinitializes that
        // same player.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Cues only on a fresh start with a non-empty id. cueVideo loads the video without playing
        // it, and a restored player keeps its existing state.
        if (!wasRestored && !videoId.isEmpty()) {
            player.cueVideo(videoId);
        }
    }
}
