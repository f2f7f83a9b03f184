/*
 * Shows locally stored image files from a list of FileMessage in a RecyclerView, loading each path
 * as a bitmap through Glide with disk caching turned off. A picture tap calls the single
 * OnPictureClickListener with no position or item, so the callback alone does not say which
 * picture was tapped.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.FileMessage;

import java.io.File;
import java.util.List;

public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureViewHolder> {

    private List<FileMessage> pictures;
    private Context context;
    private OnPictureClickListener clickListener;

    public PictureAdapter(List<FileMessage> pictures, Context context, OnPictureClickListener clickListener) {
        this.pictures = pictures;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.picture_view_item_layout, parent, false);
        return new PictureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        Uri uri = Uri.fromFile(new File(pictures.get(position).getFilePath()));
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(holder.pictureView) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        super.onResourceReady(resource, transition);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    /**
     * Takes no arguments, so receivers learn only that some picture was tapped.
     */
    public interface OnPictureClickListener {
        void onClick();
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {

        private ImageView pictureView;

        PictureViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture_view);
            // Set once when the holder is created, and the same listener serves every picture.
            pictureView.setOnClickListener(l -> clickListener.onClick());
        }
    }
}
