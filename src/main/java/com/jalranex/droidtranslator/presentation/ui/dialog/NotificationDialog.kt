package com.jalranex.droidtranslator.presentation.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.jalranex.droidtranslator.R

/**
 * A DialogFragment showing a message with an OK button and an optional cancel button. The message
 * travels in the arguments bundle set by newInstance, while the click listeners live in plain
 * fields that are applied only in onViewCreated. The setters therefore have to be called before
 * the view is created, and only the message can be restored from the arguments if the system
 * recreates the fragment. Neither button dismisses the dialog on its own.
 */
class NotificationDialog : DialogFragment() {
    /**
     * Stays empty until onViewCreated reads it from the arguments.
     */
    private var message: String = ""
    private var okClickListener: View.OnClickListener? = null
    private var cancelClickListener: View.OnClickListener? = null

    private lateinit var okButton: View
    private lateinit var cancelButton: View
    private lateinit var textView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.notification_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            // Keeps the keyboard hidden, removes the title and makes the window background
            // transparent, so only the inflated layout shows.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme)
        }
        // A missing arguments bundle or missing key falls back to empty text.
        message = arguments?.getString("message") ?: ""
        okButton = view.findViewById(R.id.ok)
        cancelButton = view.findViewById(R.id.cancel)
        textView = view.findViewById(R.id.text)
        textView.text = message

        // Without an OK listener the button gets no click handler, so tapping it does nothing.
        if (okClickListener != null) {
            okButton.setOnClickListener(okClickListener)
        }
        // The cancel button is only shown when a listener for it was set
        if (cancelClickListener != null) {
            cancelButton.visibility = View.VISIBLE
            cancelButton.setOnClickListener(cancelClickListener)
        }
    }

    /**
     * Takes effect only if called before onViewCreated, because the field is read just once there.
     */
    fun setOkClickListener(onClickListener: View.OnClickListener) {
        okClickListener = onClickListener
    }

    fun setCancelClickListener(onClickListener: View.OnClickListener) {
        cancelClickListener = onClickListener
    }

    companion object {

        /**
         * The "message" key must match the one read in onViewCreated.
         */
        fun newInstance(text: String): NotificationDialog {
            val frag = NotificationDialog()
            val args = Bundle()
            args.putString("message", text)
            frag.arguments = args
            return frag
        }
    }
}
