package com.jalranex.droidtranslator.presentation.ui.dialogs.common

import com.jalranex.droidtranslator.presentation.ui.dialogs.ProgressDialog2

/**
 * The loader shown while a request runs. Its owners dismiss it when the request ends, whether or
 * not it was shown: a dialog never shown (never added to a fragment manager) has nothing to dismiss.
 */
class ProgressDialog : ProgressDialog2() {

    override fun dismiss() {
        if (fragmentManager != null) super.dismiss()
    }

    companion object {

        fun newInstance(): ProgressDialog {
            return ProgressDialog()
        }
    }
}
