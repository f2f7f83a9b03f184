/*
 * Screen that shows a peer's name and avatar and a member list, with a button that asks to clear
 * the chat. As a UserInfoView, it receives the user through showUser and the members through
 * showMembers from UserInfoPresenter. onCreate binds the views these callbacks use before it
 * creates the presenter. start() builds the intent that carries the user id, and onCreate reads
 * that id back.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.userinfo.UserInfoPresenter
import com.jalranex.droidtranslator.presentation.mvp.userinfo.UserInfoView
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.ImageLoader

/**
 * Details of a one-to-one chat: the peer, the chat's members and clearing the chat's history.
 * ChatActivity opens it from the title of a direct chat, as GroupDetailsActivity for a group.
 */
class ChatDetailsActivity : AppCompatActivity(), UserInfoView {

    /**
     * Assigned in onCreate and used by the clear button and by onDestroy.
     */
    private lateinit var presenter: UserInfoPresenter
    private lateinit var nameView: TextView
    private lateinit var avatarView: ImageView
    private lateinit var membersAdapter: ContactsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_details)
        // The signed-in account's id, shared by the members adapter and the presenter.
        val accountId = AppPreferences.getCurrentUser(this)

        val toolbar = findViewById<Toolbar>(R.id.chat_details_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { finish() }
        nameView = findViewById(R.id.chat_details_name)
        avatarView = findViewById(R.id.chat_details_avatar)

        // The adapter is built with the account id and receives its users later through
        // showMembers.
        membersAdapter = ContactsAdapter(accountId)
        val membersView = findViewById<RecyclerView>(R.id.chat_details_members)
        membersView.layoutManager = LinearLayoutManager(this)
        membersView.adapter = membersAdapter

        // The presenter starts loading the user as it is created.
        presenter = UserInfoPresenter(accountId, intent.getStringExtra(EXTRA_USER_ID) ?: "", this)
        // Each tap posts the clear request and shows the success toast right away; the toast does
        // not wait for a result.
        findViewById<View>(R.id.btn_chat_details_clear).setOnClickListener {
            presenter.postClearUser()
            Toast.makeText(this, R.string.successful, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showUser(user: User) {
        nameView.text = user.name
        // The avatar is loaded by user id.
        ImageLoader.getInstance().loadUserAvatar(user.userId, avatarView)
    }

    override fun showMembers(members: List<User>) {
        membersAdapter.replaceUsers(members)
    }

    override fun onDestroy() {
        // The presenter is destroyed before the activity itself is torn down.
        presenter.destroy()
        super.onDestroy()
    }

    /**
     * A named companion object: Kotlin callers write ChatDetailsActivity.start, and Java callers
     * reach it through ChatDetailsActivity.launcher.start.
     */
    companion object launcher {
        /**
         * start() and onCreate share this key. A missing extra becomes an empty user id in
         * onCreate.
         */
        private const val EXTRA_USER_ID = "chat_details.user_id"

        fun start(context: Context, userId: String) {
            val intent = Intent(context, ChatDetailsActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, userId)
            context.startActivity(intent)
        }
    }
}
