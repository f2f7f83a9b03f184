package com.jalranex.droidtranslator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * The avatar crop step: the picked picture, copied to a file, goes to the system crop screen,
 * whose square result comes back to onActivityResult with request code 3.
 */
public final class ImageUtils {
    private static final String TAG = "ImageUtils";

    /** The request code the crop result comes back with. */
    public static final int CROP_IMAGE_REQUEST_CODE = 3;

    private static final int CROP_SIZE = 512;

    private ImageUtils() {
    }

    /**
     * Opens the crop screen on the file (shared through the app's FileProvider) for a square
     * picture of CROP_SIZE px, returned as the "data" extra. Without a crop screen on the device
     * nothing happens.
     */
    public static void startCrop(Activity activity, File imageFile) {
        Uri uri = android.support.v4.content.FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".provider", imageFile);
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", CROP_SIZE)
                .putExtra("outputY", CROP_SIZE)
                .putExtra("scale", true)
                .putExtra("return-data", true);
        try {
            activity.startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no crop screen on this device", e);
        }
    }

    /**
     * The cropped picture of a crop result, scaled to width x height (kept as it is when either is
     * 0, e.g. for a view not yet laid out), or null when the result holds none.
     */
    public static Bitmap getCroppedBitmap(Intent data, int width, int height) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = data.getParcelableExtra("data");
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
