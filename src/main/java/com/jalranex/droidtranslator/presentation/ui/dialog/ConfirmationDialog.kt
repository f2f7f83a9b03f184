package com.jalranex.droidtranslator.presentation.ui.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.AppCompatTextView
import android.view.View
import com.jalranex.droidtranslator.R

/**
 * A bottom sheet showing the given text with yes and no buttons, all set up in init. Each button
 * calls its listener with this dialog at click time, so listeners can be assigned after
 * construction. Neither button dismisses the sheet by itself, which leaves that to the listener.
 */
class ConfirmationDialog(context: Context, confirmationText: String) : BottomSheetDialog(context) {

    private var titleView: AppCompatTextView? = null
    private var yesButton: View? = null
    private var noButton: View? = null

    var yesListener: ((BottomSheetDialog) -> Unit)? = null
    var noListener: ((BottomSheetDialog) -> Unit)? = null

    init {
        setContentView(R.layout.dialog_confirmation)
        if (window != null) {
            // design_bottom_sheet is the design library's sheet container. Making it transparent
            // lets only this dialog's own layout background show.
            val bottomSheet = window!!.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent)
            }
        }

        titleView = findViewById(R.id.dialog_confirmation_title)
        yesButton = findViewById(R.id.dialog_action_yes)
        noButton = findViewById(R.id.dialog_action_no)

        titleView?.text = confirmationText
        yesButton?.setOnClickListener { yesListener?.invoke(this) }
        // With no listener assigned, a tap does nothing and the sheet stays open.
        noButton?.setOnClickListener { noListener?.invoke(this) }
    }
}
