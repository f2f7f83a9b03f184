package com.jalranex.droidtranslator.presentation.ui.controls.decor;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;

    private boolean wasFirstColumn = false;

    /**
     * Initialize the space decoration.
     *
     * @param spacing The size of the space in pixels.
     */
    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    /**
     * Offsets split the spacing so every gap between columns is the same. Example: width 1000,
     * spacing 10 and spanCount 4 give itemWidth 242 and last 8. The columns then get left/right
     * (0,8), (2,5), (5,2) and (8,0), so each gap is 10.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemWidth = (int) ((parent.getWidth() - spacing * ((float) spanCount - 1)) / spanCount);
        final int last = parent.getWidth() / spanCount - itemWidth;

        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        if (position < spanCount) { // top edge
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }

        if (position % spanCount == 0) { // first in row
            outRect.left = 0;
            outRect.right = last;
            wasFirstColumn = true;
        } else if ((position + 1) % spanCount == 0) { // last in row
            wasFirstColumn = false;
            outRect.right = 0;
            outRect.left = last;
        } else if (position % spanCount == 1) { // second in row
            // Decided from the position itself, so calls may arrive in any order.
            wasFirstColumn = false;
            outRect.left = spacing - last;
            if ((position + 2) % spanCount == 0) { // second to last in row
                outRect.right = spacing - last;
            } else {
                outRect.right = spacing / 2;
            }
        } else if ((position + 2) % spanCount == 0) {
            wasFirstColumn = false;
            outRect.left = spacing / 2;
            outRect.right = spacing - last;
        } else {
            wasFirstColumn = false;
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
        }
        outRect.bottom = 0;
    }
}
