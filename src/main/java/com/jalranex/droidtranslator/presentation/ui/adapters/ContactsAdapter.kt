/*
 * Shows a list of users as contact rows, and tapping a row opens a profile screen. The adapter
 * owns the list. replaceUsers swaps the whole content, addUser appends one user unless an equal
 * one is already present, and both refresh every row. The row whose user id equals accountId is
 * labelled as the current account and opens the own-profile screen, while every other row opens
 * that contact's profile. Only one holder type is ever created, so each holder is cast to
 * ContactViewHolder on bind.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity
import com.jalranex.droidtranslator.presentation.ui.activities.MyProfileActivity
import com.jalranex.droidtranslator.util.ImageLoader

class ContactsAdapter(private val accountId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val users = ArrayList<User>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindContact(holder as ContactViewHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createContactViewHolder(parent, viewType)

    fun replaceUsers(users: List<User>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun addUser(user: User) {
        // The duplicate check uses User's equality, so what counts as already present depends on
        // how User defines equals.
        if (!users.contains(user)) {
            users.add(user)
            notifyDataSetChanged()
        }
    }

    /**
     * Receives the view type from onCreateViewHolder and ignores it.
     */
    fun createContactViewHolder(parent: ViewGroup, position: Int): ContactViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.contacts_list_item, parent, false)
        return ContactViewHolder(rootView)
    }

    override fun getItemCount(): Int = users.size

    fun bindContact(holder: ContactViewHolder, position: Int) {
        // The second argument flags the last row so that its divider is hidden. For example, with
        // 3 users only position 2 gets true.
        holder.bind(users[position], position == (users.size - 1))

    }

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatarView: ImageView = view.findViewById(R.id.user_avatar_view)
        private val userNameView: TextView = view.findViewById(R.id.user_name_view)
        private val userOnlineStatus: View = view.findViewById(R.id.user_online_status)
        private val divider: View = view.findViewById(R.id.divider)

        fun bind(user: User, last: Boolean) {
            // The click listener is reassigned in both branches on every bind, because a recycled
            // holder still carries the listener from the row it showed before.
            if (user.userId == accountId) {
                itemView.setOnClickListener { v ->
                    val intent = Intent(v.context, MyProfileActivity::class.java)
                    v.context.startActivity(intent)
                }
                userNameView.text = "You (" + user.name + ")"
            } else {
                itemView.setOnClickListener { v -> ContactProfileActivity.start(v.context, user.userId) }
                userNameView.text = user.name
            }
            ImageLoader.getInstance().loadUserAvatar(user.userId, avatarView)
            userOnlineStatus.visibility = if (user.isOnline()) View.VISIBLE else View.GONE
            divider.visibility = if (last) View.GONE else View.VISIBLE
        }
    }
}
