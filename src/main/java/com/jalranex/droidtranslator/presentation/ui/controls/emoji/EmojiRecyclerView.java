/*
 * A RecyclerView that, on every measure, divides its measured width by the emoji item width
 * dimension to get a column count of at least 1. It applies that count to its GridLayoutManager
 * and reports it to the listener. This happens only when the item width is positive and the layout
 * manager is a GridLayoutManager.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.jalranex.droidtranslator.R;

/**
 * A RecyclerView which can compute its own GridLayoutManager
 * span count based on item width defined in its resources.
 */
public final class EmojiRecyclerView extends RecyclerView {

    /**
     * Listener for span count changes
     */
    public interface OnSpanCountChangeListener {
        void onSpanCountChanged(int newSpanCount);
    }

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new SingleSpanLookup();
    private OnSpanCountChangeListener onSpanCountChangeListener;
    /**
     * Starts at 1, so a first measure that also yields 1 fires no callback and sets no count.
     */
    private int spanCount = 1;

    public EmojiRecyclerView(Context context) {
        super(context);
    }

    public EmojiRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        final int emojiWidth = (int) getResources().getDimension(R.dimen.emoji_keyboard_item_width);
        if (emojiWidth > 0 && getLayoutManager() != null && getLayoutManager() instanceof GridLayoutManager) {
            // Example: width 1080 with item width 120 gives 9 columns, and width 100 gives max(1,
            // 0) = 1.
            int newSpanCount = Math.max(1, getMeasuredWidth() / emojiWidth);
            if (newSpanCount != spanCount) {
                spanCount = newSpanCount;
                if (onSpanCountChangeListener != null) {
                    // The listener hears of the new count before the layout manager gets it.
                    onSpanCountChangeListener.onSpanCountChanged(spanCount);
                }
                ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
            }
            ((GridLayoutManager) getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
        }
    }

    public OnSpanCountChangeListener getOnSpanCountChangeListener() {
        return onSpanCountChangeListener;
    }

    public void setOnSpanCountChangeListener(OnSpanCountChangeListener onSpanCountChangeListener) {
        this.onSpanCountChangeListener = onSpanCountChangeListener;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * Makes every item take exactly one span. It is set again on each measure, replacing any other
     * lookup.
     */
    class SingleSpanLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }
}
