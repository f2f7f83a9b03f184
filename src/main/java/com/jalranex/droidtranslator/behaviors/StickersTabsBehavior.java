/*
 * Slides a TabLayout down out of view while nested content scrolls forward and slides it back when
 * the content scrolls the other way. The tabs move by their own height, which is read at each
 * layout pass.
 */
package com.jalranex.droidtranslator.behaviors;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class StickersTabsBehavior extends CoordinatorLayout.Behavior<TabLayout> {

    /**
     * Zero until the first layout, so a hide request before then moves the tabs nowhere.
     */
    private float tabHeight = 0f;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, TabLayout child, int layoutDirection) {
        tabHeight = child.getMeasuredHeight();

        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, TabLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only a purely vertical axis value matches here; any other value is left to the
        // superclass.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, TabLayout tabLayout, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        // Moves of 8 px or less are ignored so tiny scrolls do not toggle the tabs: dyConsumed 12
        // hides, -12 shows, 5 does nothing.
        if (Math.abs(dyConsumed) > 8) {
            if (dyConsumed > 0) {
                hideTabs(tabLayout);
            } else if (dyConsumed < 0)  {
                showTabs(tabLayout);
            }
        }
    }

    private void showTabs(TabLayout tabLayout) {
        tabLayout.clearAnimation();
        tabLayout.animate()
                .translationY(0f)
                .setDuration(150)
        ;
    }

    private void hideTabs(TabLayout tabLayout) {
        tabLayout.clearAnimation();
        tabLayout.animate()
                .translationY(tabHeight)
                .setDuration(150)
        ;
    }
}
