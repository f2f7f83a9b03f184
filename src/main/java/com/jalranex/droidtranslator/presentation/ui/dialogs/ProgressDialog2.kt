package com.jalranex.droidtranslator.presentation.ui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import com.jalranex.droidtranslator.R

/**
 * A full-screen loading overlay with a progress bar that the user cannot dismiss. The frameless
 * full-screen style is set in onCreate, before the dialog is built. onViewCreated then makes the
 * window transparent, turns off dimming, hides the keyboard and disables cancelling, so only a
 * call to dismiss from the host can close it, as AuthorizationActivity does.
 */
open class ProgressDialog2 : DialogFragment() {

    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before the dialog window is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.progress_loader_layout, container, false)
        progressBar = view?.findViewById(R.id.progress_bar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A dim amount of 0 leaves the screen behind the overlay undarkened.
            dialog.window?.setDimAmount(0f)
        }
        // Blocks both the back key and outside touches from closing the overlay.
        isCancelable = false
    }

    companion object {

        fun newInstance(): ProgressDialog2 {
            return ProgressDialog2()
        }
    }
}
