/*
 * Shows selected entries, each as an avatar and a name, where an entry may be a DialogsModel, a
 * ChatItem or a User. When removable is true each row shows a remove button and a tap reports
 * onItemRemoved to the listener. Otherwise the button is hidden and a tap reports onItemAdded. A
 * tap only notifies the listener. The list itself changes only through removeItem, addItem and
 * replaceItems, which each send the matching change notification.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem
import com.jalranex.droidtranslator.presentation.ui.fragments.SelectedItemsFragment
import com.jalranex.droidtranslator.util.ImageLoader

class SelectedContactsAdapter<T>(private val removable: Boolean) : RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactViewHolder<T>>() {
    private val items = ArrayList<T>()
    /**
     * The current value is passed into each bind and captured there, so rows bound earlier keep
     * the old listener until they are bound again.
     */
    var listener: SelectedItemsFragment.ChatItemClickListener<T>? = null

    override fun onBindViewHolder(holder: SelectedContactViewHolder<T>, position: Int) = bindHolder(holder, position)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedContactViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.selected_contacts_item_layout, parent, false)
        return SelectedContactViewHolder(view)
    }

    private fun bindHolder(holder: SelectedContactViewHolder<T>, position: Int) {
        holder.bind(items[position], removable, listener)
    }

    fun removeItem(item: T) {
        // indexOf uses equals, so only the first matching item is removed, and an item that is
        // absent leaves the list unchanged.
        val index = items.indexOf(item)
        if (index >= 0) {
            items.removeAt(index)
            // Rows after the removed one keep their old positions until they are rebound, which
            // does no harm here because bind never reads a position.
            notifyItemRemoved(index)
        }
    }

    fun replaceItems(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun addItem(item: T) {
        // There is no duplicate check here. The new row is announced at the last index, so adding
        // to 2 items notifies position 2.
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    override fun getItemCount() = items.size

    class SelectedContactViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById(R.id.user_icon)
        private val removeButton: ImageView = itemView.findViewById(R.id.btn_remove)
        private val nameView: TextView = itemView.findViewById(R.id.contact_name_text_view)

        fun bind(item: T, removable: Boolean, listener: SelectedItemsFragment.ChatItemClickListener<T>?) {
            bindAvatar(item)

            // The whole row fires onItemRemoved, not just the remove button. The listener is set
            // again on every bind because recycled holders keep the previous item's listener.
            if (removable) {
                removeButton.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    listener?.onItemRemoved(item)
                }
            } else {
                removeButton.visibility = View.GONE
                itemView.setOnClickListener {
                    listener?.onItemAdded(item)
                }
            }
            // The name comes from title for dialogs and chat items and from name for users. There
            // is no else branch, so any other type keeps the text from the recycled row.
            if (item is DialogsModel) {
                nameView.text = item.title
            } else if (item is ChatItem) {
                nameView.text = item.title
            } else if (item is User) {
                nameView.text = item.name
            }
        }

        private fun bindAvatar(item: T) {
            if (item is DialogsModel) {
                // A dialog is treated as a group only when it has a last message whose peerId
                // starts with group_. A dialog with no last message loads a user avatar for its
                // own peerId.
                if (item.lastMessage != null && item.lastMessage.peerId.startsWith("group_")) {
                    Picasso.get().load(R.drawable.ic_group_chat_placeholder_40dp).into(avatarView)
                } else {
                    ImageLoader.getInstance().loadUserAvatar(item.peerId, avatarView)
                }
            } else if (item is ChatItem) {
                // A chat item checks the prefix on its own peerId.
                if (item.peerId.startsWith("group_")) {
                    Picasso.get().load(R.drawable.ic_group_chat_placeholder_40dp).into(avatarView)
                } else {
                    ImageLoader.getInstance().loadUserAvatar(item.peerId, avatarView)
                }
            } else if (item is User) {
                ImageLoader.getInstance().loadUserAvatar(item.userId, avatarView)
            }
        }


    }
}
