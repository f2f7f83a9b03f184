/*
 * Displays one image file full screen. It reads a path from the "FILE_PATH_KEY" extra, turns it
 * into a file URI and has Glide decode it as a bitmap into the single image view.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jalranex.droidtranslator.R;

import java.io.File;

public class FullSizeImageActivity extends AppCompatActivity {
    private static final String TAG = "FullSizeImageActivity";

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_size_image_activity_layout);

        imageView = findViewById(R.id.full_size_image);

        if (getIntent() != null) {
            final String filePath = getIntent().getStringExtra("FILE_PATH_KEY");
            final Uri uri = Uri.fromFile(new File(filePath));

            // DiskCacheStrategy.NONE stops Glide from keeping a disk cache copy, so a file
            // replaced at the same path is decoded again.
            final RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .apply(options)
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            super.onResourceReady(resource, transition);
                        }
                    });
        }
    }
}
