/*
 * Horizontal, non-reversed LinearLayoutManager that reports equal left and right padding, so the
 * first and last items can scroll to the middle of the container.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CenterLayoutManager extends LinearLayoutManager {

    private int containerWidth;
    private int itemWidth;

    public CenterLayoutManager(Context context, int containerWidth, int itemWidth) {
        super(context, HORIZONTAL, false);
        this.containerWidth = containerWidth;
        this.itemWidth = itemWidth;
    }

    // Offset that centres an item of itemWidth inside containerWidth
    @Override
    public int getPaddingLeft() {
        // Example: containerWidth 1080 and itemWidth 200 give round(540 - 100) = 440 on each side.
        return Math.round(containerWidth / 2f - itemWidth / 2f);
    }

    @Override
    public int getPaddingRight() {
        return getPaddingLeft();
    }
}
