/*
 * A centered action dialog offering two items, select photo and delete, which are passed to
 * ChatActionDialog through getActionItems and getGravity. Each item's click handler first
 * dismisses the dialog and then calls the matching method on the ActionListener given to the
 * constructor.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.ActionItem

class ActionSheetDialog(context: Context, private val actionsListener: ActionListener) : ChatActionDialog(context) {

    override fun getActionItems(): List<ActionItem> {
        val actionItems = ArrayList<ActionItem>()
        // The first label is a literal string, while the delete label is read from resources
        // through the dialog's context.
        actionItems.add(ActionItem(R.drawable.ic_editor_attach_file, "Select photo", Action1(actionsListener)))
        actionItems.add(ActionItem(R.drawable.delete_on_action_sheet, context.getString(R.string.delete), Action2(actionsListener)))
        return actionItems
    }

    override fun getGravity(): Int {
        return Gravity.CENTER
    }

    interface ActionListener {
        fun onSelectPhoto()

        fun onDelete()
    }

    /**
     * Declared inner so it can call this dialog's dismiss. The dialog is closed before the
     * listener runs, so the listener acts with the sheet already gone.
     */
    inner class Action1(private val listener: ActionSheetDialog.ActionListener) : View.OnClickListener {
        override fun onClick(v: View) {
            dismiss()
            listener.onSelectPhoto()
        }
    }

    inner class Action2(private val listener: ActionSheetDialog.ActionListener) : View.OnClickListener {
        override fun onClick(v: View) {
            dismiss()
            listener.onDelete()
        }
    }
}
