/*
 * Shows a list of strings in a RecyclerView, one row each, using a single layout and a single view
 * type, so viewType is ignored. Every ChosenItemViewHolder is built with the column count and item
 * size given to the constructor, and on bind it receives the string at its position.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.chat.ChosenItemViewHolder;

import java.util.List;

public class ChosenImagesAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied, so changes made to the caller's list show only after the
     * caller notifies the adapter.
     */
    private List<String> items;
    private final int columnCount;
    private int itemSize;

    public ChosenImagesAdapter(List<String> items, int columnCount, int itemSize){
        this.items = items;
        this.columnCount = columnCount;
        this.itemSize = itemSize;
    }

    public ChosenItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chosen_image_item_layout, parent, false);
        return new ChosenItemViewHolder(view,columnCount,itemSize);
    }

    public void bindChosenItem(ChosenItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChosenItem((ChosenItemViewHolder) holder, position);
    }
}
