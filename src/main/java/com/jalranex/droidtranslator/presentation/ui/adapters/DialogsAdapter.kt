/*
 * Lists conversation summaries and forwards row taps, long presses and avatar taps to callbacks
 * set by the owner. Every callback is optional, and an unset one makes its gesture do nothing.
 * Avatar taps go to the group or the private callback according to the dialog's isGroupChat flag.
 * The selectable flag is passed to each DialogViewHolder the adapter creates. The content is only
 * replaced or cleared as a whole, and every row is refreshed afterwards.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.presentation.ui.chat.DialogViewHolder
import com.jalranex.droidtranslator.presentation.ui.chat.SelectableViewHolder

class DialogsAdapter(private val selectable: Boolean = true) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dialogs: MutableList<DialogsModel> = ArrayList()

    private var onLongClickListener: ((DialogsModel) -> Unit)? = null
    private var onClickListener: ((DialogsModel) -> Unit)? = null
    private var onPrivateClickListener: ((DialogsModel) -> Unit)? = null
    private var onGroupClickListener: ((DialogsModel) -> Unit)? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds DialogViewHolder, which
        // bindDialog then casts again.
        bindDialog(holder as SelectableViewHolder<*>, position)
    }

    fun setOnPrivateClickListener(listener: (DialogsModel) -> Unit) {
        onPrivateClickListener = listener
    }

    fun setOnGroupClickListener(listener: (DialogsModel) -> Unit) {
        onGroupClickListener = listener
    }

    fun setOnLongClickListener(listener: (DialogsModel) -> Unit) {
        onLongClickListener = listener
    }

    fun setOnClickListener(listener: (DialogsModel) -> Unit) {
        onClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.history_item_info_layout, parent, false)
        return DialogViewHolder(rootView, selectable)
    }

    private fun bindDialog(holder: SelectableViewHolder<*>, position: Int) {
        // The listeners below capture this value, so each one reports the dialog bound now and not
        // whatever later occupies the same position.
        val dialog: DialogsModel = dialogs[position]

        (holder as DialogViewHolder).setLongClickListener(View.OnLongClickListener {
            onLongClickListener?.let {
                it(dialog)
                return@OnLongClickListener true
            }
            // Returning false marks the long press as not consumed when no long-click callback is
            // set.
            return@OnLongClickListener false
        })

        // The flag marks the last row. For example, with 5 dialogs only position 4 gets true.
        holder.bind(dialog, position == dialogs.size - 1)
        holder.itemView.setOnClickListener {
            onClickListener?.let { it(dialog) }
        }
        holder.setAvatarClickListener(View.OnClickListener {
            if (dialog.isGroupChat) {
                onGroupClickListener?.invoke(dialog)
            } else {
                onPrivateClickListener?.invoke(dialog)
            }
        })
    }

    fun replaceDialogs(dialogsModels: List<DialogsModel>) {
        this.dialogs.clear()
        this.dialogs.addAll(dialogsModels)
        notifyDataSetChanged()
    }

    fun clearDialogs() {
        dialogs.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dialogs.size

    // dialogs without a last message get their own view type
    override fun getItemViewType(position: Int): Int =
            if (dialogs[position].lastMessage == null) {
                // Type 1 differs from the default 0, which keeps these rows in a separate recycle
                // pool, but onCreateViewHolder ignores viewType and builds the same layout and
                // holder for both.
                1
            } else {
                super.getItemViewType(position)
            }
}
