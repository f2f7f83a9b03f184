package com.jalranex.droidtranslator.presentation.ui.controls.roundedlayouts

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

/**
 * Presentation. Allow to crop view with round top corners in the way that clips is
 * supported for every API level
 * @param radius Radius of the rounded corner
 */
class RoundedClipHelper(private val radius: Float) {
    // public

    /**
     * Draw user function with clip. Call it from [View.draw]
     * @param canvas Canvas on that user function should be drawn
     * @param drawFunction Function of draw that should be clipped
     */
    fun clip(canvas: Canvas, drawFunction: (canvas: Canvas) -> Unit) {
        // Saving first keeps the clip from reaching any drawing done after this call.
        val count = canvas.save()
        canvas.clipPath(path)
        drawFunction(canvas)
        // Restores to the saved level, also dropping any saves drawFunction left open.
        canvas.restoreToCount(count)
    }

    /**
     * Set clip size. Call it from [View.onSizeChanged]
     *
     * [View.onSizeChanged] should be called when size of the developed [View]
     * was changes
     *
     * @param width New width of the view
     * @param height New height of the view
     */
    fun setSize(width: Int, height: Int) {
        bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        updatePath()
    }

    // private

    private var bounds = RectF(0f, 0f, 0f, 0f)
    // Only the top-left and top-right corners are rounded
    private val corners = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
    private val path = Path()

    private fun updatePath() {
        // Reset so each size change replaces the old shape rather than adding to it.
        path.reset()
        // Radii go in x/y pairs: top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(bounds, corners, Path.Direction.CW)
        path.close()
    }
}
