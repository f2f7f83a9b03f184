/*
 * Feeds a RecyclerView emoji grid from the first two category arrays of EmojiData, laid end to end
 * as one flat list. The constructor records where each category starts in that list, and getEmoji
 * turns a flat position back into a category and an index when binding. Every item uses the same
 * view type and an EmojiViewHolder that reports taps to the listener passed in here.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class EmojiAdapter extends RecyclerView.Adapter<BaseEmojiViewHolder> {

    private final Context context;
    private EmojiPickerListener listener;
    private final ArrayList<String[]> categories = EmojiData.categories;
    /**
     * EmojiData.categories must hold at least this many arrays, or the constructor's get call
     * throws.
     */
    private final int categoryCount = 2;
    private final int[] categoryOffsets;
    private final int itemCount;

    public EmojiAdapter(Context context, EmojiPickerListener listener) {
        this.context = context;
        this.listener = listener;
        this.categoryOffsets = new int[categoryCount];
        int count = 0;
        for (int i = 0; i < categoryCount; i++) {
            this.categoryOffsets[i] = count;
            count += categories.get(i).length;
        }
        this.itemCount = count;
    }

    @Override
    public BaseEmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EmojiViewHolder(context, listener);
    }

    @Override
    public void onBindViewHolder(BaseEmojiViewHolder holder, int position) {
        if (holder.getClass() == EmojiViewHolder.class) {
            ((EmojiViewHolder)holder).bind(getEmoji(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    // Maps a flat adapter position to the emoji within its category
    private String getEmoji(int position) {
        // Scans the offsets from the last one down, so the first offset not above the position
        // marks the owning category. With category sizes 3 and 5, the offsets are 0 and 3, and
        // position 4 maps to index 1 of the second category.
        for (int i = categoryOffsets.length - 1; i >= 0; i--) {
            if (position >= categoryOffsets[i]) {
                return categories.get(i)[position - categoryOffsets[i]];
            }
        }
        return null;
    }

}
