/*
 * Shows a chosen media item as a square, center-cropped thumbnail of width by width pixels, loaded
 * with Picasso; clicks are ignored.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalranex.droidtranslator.R;

import java.io.File;

public class ChosenItemViewHolder extends PicassoViewHolder<String> {

    private final static String TAG = "a";
    private final ImageView imageView;

    public ChosenItemViewHolder(View itemView, int height, int width) {
        super(itemView, height, width);
        imageView = (ImageView) itemView.findViewById(R.id.chosen_item_image_view);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * height acts as a switch here. A value of 1 loads data as a local File. Any other value joins
     * transform.videoScheme and data with ':'.
     */
    public void bind(String data) {
        Log.d(TAG, "bind");
        if (height == 1) {
            Log.d(TAG, "if");
            File image = new File(data);
            // This branch uses the global Picasso.get() instance, not the inherited picasso field
            // that the other branch uses.
            com.squareup.picasso.Picasso.get()
                    .load(image)
                    .resize(width, width)
                    .centerCrop()
                    .into(imageView);
        } else {
            Log.d(TAG, "if");
            // Relies on the inherited picasso and transform fields to resolve the scheme-prefixed
            // string.
            picasso
                    .load(transform.videoScheme + ":" + data)
                    .resize(width, width)
                    .centerCrop()
                    .into(imageView);
        }
    }
}
