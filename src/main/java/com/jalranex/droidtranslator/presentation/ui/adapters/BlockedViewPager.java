/*
 * ViewPager whose swiping can be turned off at runtime while still reporting each touch it
 * receives to an optional listener. With paging disabled, neither interception nor touch handling
 * reaches ViewPager, so swipes no longer change pages. Page changes made through ViewPager's own
 * methods are not blocked by these overrides.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalranex.droidtranslator.callbacks.OnStartListener;

public class BlockedViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private OnStartListener userActionListener;

    public BlockedViewPager(Context context) {
        super(context);
    }

    public BlockedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setUserActionListener(OnStartListener userActionListener) {
        this.userActionListener = userActionListener;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture with the child views instead of the pager claiming it
        // as a swipe.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is called before the paging check, so it hears about touches even while
        // swiping is disabled.
        if (userActionListener != null) {
            userActionListener.onUserAction();
        }
        return pagingEnabled && super.onTouchEvent(event);
    }

}
