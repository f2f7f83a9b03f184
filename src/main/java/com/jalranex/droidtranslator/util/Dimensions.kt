package com.jalranex.droidtranslator.util

import android.content.Context

/** This many dp in pixels on the context's screen (see AppUtils.dpToPx). */
fun Int.dpToPx(context: Context): Int = AppUtils.dpToPx(this, context)
