/*
 * Plays one video full screen with ExoPlayer, taking the URI from the launching intent that
 * createIntent builds. The lifecycle callbacks create the player in initializePlayer and drop it
 * in releasePlayer, which first saves the window and position so the next initialization seeks
 * back there. If reading the URI needs storage permission, preparation waits for the permission
 * result, which either rebuilds the player or closes the screen.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util
import com.jalranex.droidtranslator.R

class VideoPlayerActivity : AppCompatActivity() {

    companion object {

        fun createIntent(uri: Uri, ctx: Context): Intent {
            val intent = Intent(ctx, VideoPlayerActivity::class.java)
            intent.setDataAndType(uri, "video/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return intent
        }
    }

    private lateinit var playerView: PlayerView

    private var player: SimpleExoPlayer? = null

    private var dataSourceFactory: DataSource.Factory? = null
    private var mediaUri: Uri? = null
    /**
     * A resumeWindow of -1 means no saved position, so initializePlayer skips the seek and lets
     * prepare reset the position.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_video_player)

        clearResumeState()

        playerView = findViewById(R.id.player_view)
        playerView.requestFocus()
        // Built once here with no transfer listener and reused by every buildMediaSource call.
        dataSourceFactory = buildDataSourceFactory(null)
    }

    fun initializePlayer() {
        val intent = intent

        val action = intent.type
        // The URI is read only for video types; otherwise mediaUri keeps its previous value.
        if (action.contains("video/")) {
            mediaUri = intent.data
        }

        player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())
        playerView.player = player
        val shouldAutoPlay = true
        player?.setPlayWhenReady(shouldAutoPlay)

        val haveResumePosition = resumeWindow != -1
        if (haveResumePosition) {
            player?.seekTo(resumeWindow, resumePosition)
        }

        val mediaSource = buildMediaSource(mediaUri)
        // This is the MediaSource representing the media to be played.

        // Prepare the player with the source.
        if (Util.maybeRequestReadExternalStoragePermission(this, mediaUri)) {
            return
        }
        // resetPosition is false after a seek so the saved position is kept, and resetState false
        // keeps the player's state.
        player?.prepare(mediaSource, !haveResumePosition, false)
    }

    private fun releasePlayer() {
        if (player != null) {
            saveResumeState()
            player!!.release()
            player = null
        }
    }

    fun buildMediaSource(uri: Uri?): MediaSource {
        return ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri, null, null)
    }

    fun buildHttpDataSourceFactory(bandwidthMeter: TransferListener<in DataSource>?): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(
            Util.getUserAgent(
                this,
                "Drotr"
            ), bandwidthMeter
        )
    }

    fun buildDataSourceFactory(bandwidthMeter: TransferListener<in DataSource>?): DataSource.Factory {
        // DefaultDataSourceFactory serves local and content URIs itself and hands http and https
        // URIs to the HTTP factory built here.
        return DefaultDataSourceFactory(
            this,
            bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter)
        )
    }

    private fun saveResumeState() {
        resumeWindow = player!!.currentWindowIndex
        // Clamped at 0 so a negative position is never saved.
        resumePosition = Math.max(0L, player!!.currentPosition)
    }

    private fun clearResumeState() {
        resumeWindow = -1
        resumePosition = -9223372036854775807L
    }

    /**
     * On API above 23 the player lives from onStart to onStop; on 23 and below it lives from
     * onResume to onPause.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also rebuilds the player on any version whenever player is null.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked; a grant rebuilds the player, while a refusal or an
        // empty result closes the screen.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            player?.release()
            initializePlayer()
        } else {
            finish()
        }
    }

}
