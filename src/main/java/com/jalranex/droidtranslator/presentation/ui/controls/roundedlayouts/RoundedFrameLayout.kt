/*
 * Clips a FrameLayout's background and children to a path whose top corners are rounded. The path
 * follows the view's size through onSizeChanged. The outline from setRoundedOutline applies only
 * on API 21 and above.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.roundedlayouts

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Presentation. Frame layout with round corners
 */
class RoundedFrameLayout : FrameLayout {
    // public

    constructor(context: Context) : super(context) {
        setRoundedOutline(this, radius)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setRoundedOutline(this, radius)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        setRoundedOutline(this, radius)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipper.setSize(w, h)
    }

    override fun draw(canvas: Canvas) {
        // draw covers the background and dispatchDraw covers the children. Each wraps the super
        // call in save and restoreToCount, so the clip does not reach later drawing on the canvas.
        clipper.clip(canvas, { super.draw(it) })
    }

    override fun dispatchDraw(canvas: Canvas) {
        clipper.clip(canvas, { super.dispatchDraw(it) })
    }

    // private

    private val radius = 12 * Resources.getSystem().displayMetrics.density
    private val clipper = RoundedClipHelper(radius)
}
