/*
 * Starts the system video-capture app as soon as the screen is created. When the capture returns
 * RESULT_OK, the recorded video's URI is loaded into a VideoView for preview, and a cancelled
 * capture closes the screen. The videoView and buttonContainer fields are package-visible and are
 * filled by the VideoPickerActivity_ subclass after layout inflation; that subclass also calls
 * setupPlayer and wires the OK and cancel buttons to waitAndFinish and retryCapture. The media
 * controller reports its own show and hide through onShow and onHide, which keeps the button
 * container in step with the playback controls.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.jalranex.droidtranslator.callbacks.VisibilityListener;
import com.jalranex.droidtranslator.util.VisibilityMediaController;

public class VideoPickerActivity extends Activity implements VisibilityListener {


    private static final String EXTRA_CONTACT_ID = "VideoPickerActivity.Extra_Contact_ID";
    /**
     * Request code that onActivityResult checks, so results from other requests are ignored.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1003;

    private VisibilityMediaController mediaController;

    /**
     * Built once in onCreate and reused by retryCapture and onBackPressed, so every retry sends
     * the same capture request.
     */
    private Intent captureIntent;

    private String contactId;
    private Uri videoUri;

    VideoView videoView;
    LinearLayout buttonContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startCapture(captureIntent);
        // Read only when the extra is present; otherwise contactId stays null.
        if (getIntent().hasExtra(EXTRA_CONTACT_ID))
            contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
    }

    private void startCapture(Intent captureIntent) {
        // resolveActivity returns null when no installed app handles video capture, and in that
        // case nothing is launched.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(captureIntent, REQUEST_VIDEO_CAPTURE);
        }


    }


    /**
     * The controller is created on the first call and reused afterwards. Passing this as its
     * VisibilityListener lets it drive onShow and onHide. videoView must already be bound before
     * this runs.
     */
    void setupPlayer() {
        if (mediaController == null) {
            mediaController = new VisibilityMediaController(this, this);
        }
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // show the first frame without playing
                videoView.start();
                videoView.pause();
                videoView.seekTo(0);
            }
        });


    }



    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.stopPlayback();
    }

    /**
     * Blocks the calling thread for 500 ms and then finishes. If the sleep is interrupted, the
     * stack trace is printed and finish still runs.
     */
    void waitAndFinish() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }

    void retryCapture() {
        startCapture(captureIntent);
    }


    /**
     * Overrides the default close-on-back, so pressing back starts a new capture instead.
     */
    @Override
    public void onBackPressed() {
        startCapture(captureIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled for this request; any other result code
        // leaves the screen unchanged.
        if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                videoUri = data.getData();
                try {
                    videoView.setVideoURI(videoUri);
                } catch (Exception e) {
                    // A failed URI load is only logged, and the flow carries on to show the
                    // buttons.
                    Log.e("video_test", e.getMessage());
                    e.printStackTrace();
                }
                // Moves the OK and cancel buttons above the video view in drawing order so they
                // stay visible over the preview.
                buttonContainer.bringToFront();


            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }


    // --------------------- MediaController.Visibility Listener methods


    @Override
    public void onShow() {
        // The buttons appear together with the media controller's playback controls.
        buttonContainer.setVisibility(View.VISIBLE);

    }

    @Override
    public void onHide() {
        // GONE instead of INVISIBLE, so the hidden container takes up no layout space.
        buttonContainer.setVisibility(View.GONE);
    }
}
