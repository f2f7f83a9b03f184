/*
 * A CoordinatorLayout behavior for a floating action button that slides it off the bottom edge
 * while content scrolls down and brings it back while content scrolls up. onStartNestedScroll
 * accepts only vertical nested scrolls, so onNestedScroll is only reached for those. The direction
 * comes from the sign of the consumed vertical distance.
 */
package com.jalranex.droidtranslator.presentation.ui.controls;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FABScrollingViewBehavior extends FloatingActionButton.Behavior {

    public FABScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if (dyConsumed > 0) {
            // The shift is the button height plus its bottom margin, so the button fully clears
            // the edge: a 56 px button with a 16 px margin moves down by 72 px.
            int mBottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().translationY(child.getHeight() + mBottomMargin)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        } else if (dyConsumed < 0) {
            // A zero dyConsumed matches neither branch, so the button stays where the last scroll
            // left it.
            child.animate().translationY(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Because this is an equality check, an axes value with both the vertical and horizontal
        // bits set is rejected as well.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
