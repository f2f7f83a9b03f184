/*
 * Shows a list of sticker models, each in a StickerImageView that reports taps to one shared click
 * listener. The list starts empty; setStickers swaps in a new list and redraws every row.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;

import java.util.ArrayList;
import java.util.List;

public class StickerListAdapter extends RecyclerView.Adapter {
    private List<StickerModel> setStickers;
    private StickerImageView.StickerClickListener clickListener;

    public StickerListAdapter(StickerImageView.StickerClickListener clickListener) {
        this.setStickers = new ArrayList<>();
        this.clickListener= clickListener;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * only after another notify.
     */
    public void setStickers(List<StickerModel> setStickers) {
        this.setStickers = setStickers;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the model's hashCode widened to long, so models with equal hash codes get the
        // same id.
        return setStickers.get(position).hashCode();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StickerViewHolder) holder).bind(setStickers.get(position));
    }

    @Override
    public int getItemCount() {
        return setStickers.size();
    }


    class StickerViewHolder extends RecyclerView.ViewHolder {

        private final StickerImageView imageView;

        StickerViewHolder(View view) {
            super(view);
            // The root view of sticker_list_item must be a StickerImageView for this cast to hold.
            imageView = (StickerImageView) view;
            // Set once per holder; binding changes only the sticker shown.
            imageView.setOnStickerClickListener(clickListener);
        }

        void bind(StickerModel setStickers) {
            imageView.setSticker(setStickers);
        }
    }
}
