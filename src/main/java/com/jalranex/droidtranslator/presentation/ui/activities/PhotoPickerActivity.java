/*
 * Captures a photo with an external camera app into a timestamped JPEG under DCIM/DROTR, shows it
 * as a preview and, on confirmation, posts a SendFileRequest carrying the file path and peer id on
 * the default EventBus. On a fresh start onCreate builds the capture intent, which also sets
 * photoFile and photoUri, and launches the camera at once. On recreation it restores those two
 * values from the saved Bundle and rebuilds the intent without relaunching. onActivityResult
 * previews photoFile, so that file must stay the one whose URI went to the camera. The view fields
 * and button handlers are set only by PhotoPickerActivity_.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.events.messaging.SendFileRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class PhotoPickerActivity extends Activity {

    private static final String EXTRA_PEER_ID = "PhotoPickerActivity.extra_peer_id";
    private static final String STATE_PHOTO_PATH = "PhotoPickerActivity.state_photo_path";
    private static final String STATE_PHOTO_URI = "PhotoPickerActivity.state_photo_uri";

    ImageView previewImage;

    LinearLayout buttonContainer;
    
    private Uri photoUri;
    private File photoFile;
    private Intent cameraIntent;
    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    private static final int CAM_REQUEST = 1002;
    private String peerId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera is not relaunched. The saved path and URI restore the target
        // file, so a pending camera result still previews the right image. The intent is rebuilt
        // so that retake and back reuse the same output URI.
        if (savedInstanceState != null) {
            String photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
            photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (photoUri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
        } else {
            // cameraIntent is built once per instance, so every retake or back press sends the
            // camera the same output URI.
            cameraIntent = createCameraIntent();
            launchCamera();
        }
        if (getIntent().hasExtra(EXTRA_PEER_ID)) {
            peerId = getIntent().getStringExtra(EXTRA_PEER_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString(STATE_PHOTO_PATH, photoFile.getPath());
        }
        // putParcelable accepts null, so a missing URI is restored as null.
        outState.putParcelable(STATE_PHOTO_URI, photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes pass straight to super. A result code other than OK or
        // CANCELED leaves the screen as it is.
        if (requestCode == CAM_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Picasso loads the captured file asynchronously. bringToFront keeps the button
                // container drawn above the preview.
                Picasso.get().load(photoFile).into(previewImage);
                buttonContainer.bringToFront();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void sendPhotoAndFinish() {
        // photoFile must be non-null here; it is set by createPhotoUri or by restored state. After
        // posting, the calling thread blocks for 500 ms before the activity finishes.
        EventBus.getDefault().post(new SendFileRequest(photoFile.getPath(), peerId, 8));
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }

    void retakePhoto() {
        launchCamera();
    }

    @Override
    public void onBackPressed() {
        launchCamera();
    }

    private void launchCamera() {
        // If no app handles ACTION_IMAGE_CAPTURE, nothing happens. A SecurityException, for
        // example when camera permission is missing, shows a toast instead.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                startActivityForResult(cameraIntent, CAM_REQUEST);
            } catch (SecurityException e) {
                Toast.makeText(this, R.string.no_permission_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static Intent createIntent(Activity context, String peerId) {
        // Targets PhotoPickerActivity_, the subclass that inflates the layout and binds
        // previewImage and the buttons; starting the base class directly would leave them null.
        Intent intent = new Intent(context, PhotoPickerActivity_.class);
        intent.putExtra(EXTRA_PEER_ID, peerId);
        return intent;
    }

    public Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >21) {
            if (createPhotoUri() != null) {
                photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(createPhotoUri().getPath()));
            }
        } else {
            photoUri = createPhotoUri();
        }

        // When no URI could be made, EXTRA_OUTPUT is left out and photoFile stays unset.
        if (photoUri != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        return cameraIntent;
    }

    public Uri createPhotoUri() {
        String state = Environment.getExternalStorageState();
        if (state == null) {
            return null;
        }

        File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DROTR");

        // Returns null when the directory is missing and mkdirs fails, so the camera intent goes
        // out without an output target.
        if (!photoDir.exists()) {
            boolean isDirCreated = photoDir.mkdirs();
            if (!isDirCreated) {
                Log.e("quick_photo", "failed to create directory: " + photoDir);
                return null;
            }
        }

        // Locale.US keeps the timestamp digits ASCII whatever the device locale. Names have the
        // form IMAGE_yyyyMMdd_HHmmss.jpg, so two calls within the same second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMAGE_" + timeStamp + ".jpg";
        photoFile = new File(photoDir, imageFileName);
        return Uri.fromFile(photoFile);
    }

}
