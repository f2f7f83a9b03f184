package com.jalranex.droidtranslator.presentation.ui.controls.roundedlayouts

import android.annotation.SuppressLint
import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Presentation. Allow to create rounded [View] outline
 *
 * @param radius Radius of the rounded corner
 */
@SuppressLint("NewApi")
class RoundedOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    /**
     * Created only behind the API 21 check in setRoundedOutline, which is why the NewApi lint
     * check is suppressed.
     */
    override fun getOutline(view: View, outline: Outline) {
        // Sized from the last measure pass, and all four corners are rounded.
        val rect = Rect(0, 0, view.measuredWidth, view.measuredHeight)
        outline.setRoundRect(rect, radius)
    }
}
