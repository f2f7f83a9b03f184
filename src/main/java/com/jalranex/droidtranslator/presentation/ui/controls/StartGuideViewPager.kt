/*
 * ViewPager whose finger swiping can be switched off with setSwipeEnabled, while page changes made
 * from code are unaffected.
 */
package com.jalranex.droidtranslator.presentation.ui.controls

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class StartGuideViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var swipeEnabled = true

    /**
     * When disabled it returns false, leaving the touch unconsumed so it goes back to parent views
     * instead of moving pages.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else {
            this.swipeEnabled
        }
    }

    /**
     * Never intercepts while disabled, so child views inside the pages still receive their
     * touches.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return this.swipeEnabled && super.onInterceptTouchEvent(event)
    }

    fun setSwipeEnabled(value: Boolean) {
        this.swipeEnabled = value
    }

}
