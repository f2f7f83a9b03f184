package com.jalranex.droidtranslator.presentation.ui.controls.roundedlayouts

import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Presentation. Allow to set rounded view outline with support
 * of the every API level
 *
 * @param view View the outline of that should be set
 * @param radius Radius of the rounded corner
 */
fun setRoundedOutline(view: View, radius: Float) {
    // View.setOutlineProvider exists from API 21; older versions get no outline, only the canvas
    // clipping.
    if (Build.VERSION.SDK_INT >= 21) {
        view.outlineProvider = RoundedOutlineProvider(radius)
    }
}
