/*
 * Adapts a Kotlin function to View.OnClickListener, passing the clicked view through unchanged.
 */
package com.jalranex.droidtranslator.presentation.ui.controls

import android.view.View

internal class FunctionClickListener(private val listener: (View)->Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.invoke(v)
    }

}
