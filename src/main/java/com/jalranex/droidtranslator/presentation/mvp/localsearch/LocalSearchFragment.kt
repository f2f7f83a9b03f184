/*
 * Shows local search results in three sections: a horizontal strip of recent chats, matching chats
 * and matching messages. Filter text goes to LocalSearchPresenter, which answers through
 * LocalSearchView. Views are bound in onCreateView, the presenter is made in onViewCreated and
 * detached in onDestroyView, so applyFilter must be called only between those points. Blank text
 * brings back the recent strip and empties both result lists; other text hides the strip and
 * leaves each result section to showChats and showMessages, which show or hide it by whether its
 * list is empty.
 */
package com.jalranex.droidtranslator.presentation.mvp.localsearch

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity
import com.jalranex.droidtranslator.presentation.ui.adapters.ChatsAdapter
import com.jalranex.droidtranslator.presentation.ui.adapters.DialogsAdapter
import com.jalranex.droidtranslator.presentation.ui.adapters.SelectedContactsAdapter
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem
import com.jalranex.droidtranslator.presentation.ui.fragments.SelectedItemsFragment
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.AppUtils

class LocalSearchFragment : Fragment(), LocalSearchView {
    private lateinit var recentTitle: View
    private lateinit var recentListView: RecyclerView
    /**
     * Holds the recent strip; its listener's onItemAdded is the tap handler that opens a chat.
     */
    private val recentAdapter = SelectedContactsAdapter<ChatItem>(false)

    private lateinit var chatsTitle: View
    private lateinit var chatsListView: RecyclerView
    private val chatsAdapter = ChatsAdapter(201, false)

    private lateinit var messagesTitle: View
    private lateinit var messagesListView: RecyclerView
    private val messagesAdapter = DialogsAdapter(false)

    /**
     * Assigned in onViewCreated; reading it before then throws because it is lateinit.
     */
    private lateinit var presenter: LocalSearchPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.local_search_fragment, container, false)
        recentTitle = rootView.findViewById<View>(R.id.recent_title)
        recentListView = rootView.findViewById(R.id.recent_list_view) as RecyclerView
        // Each list casts its item animator to SimpleItemAnimator and turns off change animations,
        // so rebinding a row is not cross-faded.
        recentListView.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false)
        (recentListView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recentListView.adapter = recentAdapter
        // A tap on a recent item arrives as onItemAdded and opens ChatActivity for the current
        // account and the item's peerId.
        recentAdapter.listener = object : SelectedItemsFragment.ChatItemClickListener<ChatItem> {
            override fun onItemAdded(item: ChatItem) {
                val account = AppPreferences.getCurrentUser(context)
                val activity = activity
                // activity is null once the fragment is detached, and then the tap is dropped.
                if (activity != null){
                    activity.startActivity(ChatActivity.createIntent(activity, account, item.peerId))
                }
            }

            // Removal events are ignored in this list.
            override fun onItemRemoved(item: ChatItem?) {

            }
        }

        chatsTitle = rootView.findViewById<View>(R.id.chats_contacts_title)
        chatsListView = rootView.findViewById(R.id.chats_contacts_list_view) as RecyclerView
        chatsListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        (chatsListView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        chatsListView.adapter = chatsAdapter
        // A tapped search result opens its chat the same way as a recent item.
        chatsAdapter.setChatsAdapterListener(object : ChatsAdapter.ChatsAdapterListener {
            override fun onChatClicked(chat: ChatItem) {
                val account = AppPreferences.getCurrentUser(context)
                val activity = activity
                if (activity != null){
                    activity.startActivity(ChatActivity.createIntent(activity, account, chat.peerId))
                }
            }
        })

        messagesTitle = rootView.findViewById<View>(R.id.messages_title)
        messagesListView = rootView.findViewById(R.id.messages_list_view) as RecyclerView
        messagesListView.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false)
        (messagesListView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        messagesListView.adapter = messagesAdapter

        // Only when the layout root is a ScrollView do touches on it hide the soft keyboard.
        if (rootView is ScrollView) {
            (rootView as ScrollView).setSmoothScrollingEnabled(true)
            (rootView as ScrollView).setOnTouchListener(HideKeyboardListener(rootView))
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Making the presenter starts the recent-chats load, so it happens only after every view
        // and adapter is bound.
        presenter = LocalSearchPresenter(this)
    }

    override fun onDestroyView() {
        // The presenter is detached before the views are torn down.
        presenter.detachView()
        super.onDestroyView()
    }

    fun applyFilter(filter: String) {
        // Text such as "  " is blank, so whitespace-only input counts as no query.
        if(filter.isNotBlank()) {
            presenter.onFilterChanged(filter)
            // Result sections stay hidden until showChats or showMessages receives a non-empty
            // list.
            recentTitle.visibility = View.GONE
            recentListView.visibility = View.GONE
        } else {
            messagesListView.visibility = View.GONE
            messagesTitle.visibility = View.GONE
            chatsTitle.visibility = View.GONE
            chatsListView.visibility = View.GONE
            recentListView.visibility = View.VISIBLE
            recentTitle.visibility = View.VISIBLE
            // Clearing the adapters, not only hiding them, means the next search starts from empty
            // lists.
            chatsAdapter.clearChats()
            messagesAdapter.clearDialogs()
        }
    }

    override fun showChats(chats: List<ChatItem>) {
        // An empty result hides the section and clears its adapter, so rows from an earlier query
        // never linger.
        if (chats.isNotEmpty()) {
            chatsTitle.visibility = View.VISIBLE
            chatsListView.visibility = View.VISIBLE
            chatsAdapter.replaceChats(chats)
        } else {
            chatsTitle.visibility = View.GONE
            chatsListView.visibility = View.GONE
            chatsAdapter.clearChats()
        }
    }

    override fun showRecentChats(chats: List<ChatItem>) {
        recentAdapter.replaceItems(chats)
    }

    override fun showMessages(chats: List<DialogsModel>) {
        // Same rule as showChats: an empty list hides and clears the messages section.
        if (chats.isNotEmpty()) {
            messagesTitle.visibility = View.VISIBLE
            messagesListView.visibility = View.VISIBLE
            messagesAdapter.replaceDialogs(chats)
        } else {
            messagesTitle.visibility = View.GONE
            messagesListView.visibility = View.GONE
            messagesAdapter.clearDialogs()
        }
    }

    private class HideKeyboardListener(private val v: View) : View.OnTouchListener {
        /**
         * Returning false leaves the event unconsumed, so the ScrollView still scrolls.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            AppUtils.hideKeyboardFromView(v)
            return false
        }
    }
}
