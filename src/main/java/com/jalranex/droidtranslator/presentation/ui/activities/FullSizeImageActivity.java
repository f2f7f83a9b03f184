package com.jalranex.droidtranslator.presentation.ui.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.engine.i;
import com.jalranex.droidtranslator.R;

import java.io.File;

/**
 * Shows one local image file full screen. Its path comes from the "FILE_PATH_KEY" extra.
 */
public class FullSizeImageActivity extends AppCompatActivity {
    private static final String TAG = "FullSizeImageActivity";

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_size_image_activity_layout);

        imageView = findViewById(R.id.full_size_image);

        if (getIntent() != null) {
            // The extra must be present: a null path makes new File(null) throw
            // NullPointerException.
            final String filePath = getIntent().getStringExtra("FILE_PATH_KEY");
            final Uri uri = Uri.fromFile(new File(filePath));

            final e options = new e()
                    .b(i.b);

            c_2.a(this)
                    .f()
                    .a(uri)
                    .a(options)
                    .a(new com.bumptech.glide.f.a.b_2(imageView) {
                        @Override
                        public void a(Bitmap resource, com.bumptech.glide.f.b.b_2<? super Bitmap> transition) {
                            super.a(resource, transition);
                        }
                    });
        }
    }
}
