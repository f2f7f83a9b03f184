/*
 * Base for holders that load images through a Picasso instance built per holder, with a
 * VideoThumbnailHandler registered as a request handler. It keeps the requested width and height
 * for subclasses and supplies a click handler that does nothing.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.util.VideoThumbnailHandler;

public abstract class PicassoViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected Picasso picasso;
    protected VideoThumbnailHandler transform;
    protected int width;
    protected int height;

    public PicassoViewHolder(View itemView, int width, int height) {
        super(itemView);

        this.width = width;
        this.height = height;

        transform = new VideoThumbnailHandler();

        // Each holder builds its own Picasso instance, so the thumbnail handler applies only to
        // loads made through this field.
        picasso = new Picasso.Builder(itemView.getContext())
                .addRequestHandler(transform).build();
    }

    @Override
    public void onClick(View view) {
    }
}
