/*
 * Shows the user's chat list in a RecyclerView, with a floating button that starts a new chat and
 * a long-press bottom sheet that can delete a chat after confirmation. A DialogsPresenter pushes
 * data back through the DialogsView methods, and lifecycle callbacks are forwarded to it. The host
 * activity must implement SeekListener and StateListener, which receive signals on resume, on an
 * empty first load and after the list is laid out. initViews must run once the fragment's view
 * exists, because it creates the presenter that the lifecycle methods use.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.callbacks.SeekListener
import com.jalranex.droidtranslator.callbacks.StateListener
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.model.events.contacts.ClearUserRequest
import com.jalranex.droidtranslator.presentation.mvp.dialogs.presenter.DialogsPresenter
import com.jalranex.droidtranslator.presentation.mvp.dialogs.view.DialogsView
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity
import com.jalranex.droidtranslator.presentation.ui.activities.CreateChatActivity
import com.jalranex.droidtranslator.presentation.ui.activities.GroupDetailsActivity
import com.jalranex.droidtranslator.presentation.ui.activities.MainActivity
import com.jalranex.droidtranslator.presentation.ui.adapters.DialogsAdapter
import com.jalranex.droidtranslator.presentation.ui.dialog.ConfirmationDialog
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.AppPreferences
import org.greenrobot.eventbus.EventBus

open class HistoryFragment : Fragment(), DialogsView {

    private lateinit var listView: RecyclerView

    private lateinit var btnAddChat: FloatingActionButton

    private var presenter: DialogsPresenter? = null

    private var adapter: DialogsAdapter? = null

    private var chatObserver: SeekListener? = null

    private var callsObserver: StateListener? = null

    private var launchedFromMain = false

    /**
     * Both casts must succeed, so a host that implements only one listener fails here with a
     * ClassCastException rather than later in a callback.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            chatObserver = context as SeekListener
            callsObserver = context as StateListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement IChatAndCallsObserver")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded once per fragment instance, so showDialogs sends onEmpty at most once, and only
        // under MainActivity.
        if (activity is MainActivity) {
            launchedFromMain = true
        }
    }

    /**
     * view!! throws if this runs before the view is created. Lifecycle calls that come before this
     * use a null presenter and do nothing.
     */
    fun initViews() {
        btnAddChat = view!!.findViewById(R.id.fab)
        listView =
            view!!.findViewById(R.id.history_fragment_recycler_view)
        setupList()
        setupAddButton()
        presenter = DialogsPresenter(this)
        presenter?.loadDialogs()
    }

    override fun onResume() {
        super.onResume()
        val duration = resources.getInteger(android.R.integer.config_mediumAnimTime)
        // onChange(0F) is delayed by the platform's medium animation time. onReady and
        // presenter.onResume run at once, before it.
        Handler(Looper.getMainLooper()).postDelayed({
            chatObserver?.onChange(0F)
        }, duration.toLong())
        callsObserver?.onReady()
        presenter?.onResume()
    }

    override fun onStart() {
        super.onStart()
        // presenter.onResume is also called from onResume, so a normal start-then-resume calls it
        // twice. onPause and onStop pair up the same way.
        presenter?.onResume()
    }

    override fun onDestroyView() {
        // run2 is called before super.onDestroyView, while the fragment's view still exists.
        presenter?.run2()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun setupList() {
        adapter = DialogsAdapter()
        // A long press opens the action sheet. The three click listeners route by dialog kind to
        // group details, a contact profile or the chat screen, each keyed by peerId.
        adapter?.setOnLongClickListener { this.showActions(it) }
        adapter?.setOnGroupClickListener {
            GroupDetailsActivity.start(activity as Activity, it.peerId)
            activity?.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }
        adapter?.setOnPrivateClickListener {
            ContactProfileActivity.start(activity, it.peerId)
        }
        adapter?.setOnClickListener {
            ChatActivity.start(
                activity,
                AppPreferences.getCurrentUser(context),
                it.peerId
            )
        }
        // Re-reads the list from the current view when one exists. Otherwise listView keeps the
        // value initViews gave it.
        view?.let {
            listView =
                it.findViewById(R.id.history_fragment_recycler_view)
        }
        listView.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        listView.adapter = adapter
    }

    private fun showActions(model: DialogsModel) {
        val activity = activity ?: return
        val bottomSheetDialog = BottomSheetDialog(activity)
        val dialogView =
            activity.layoutInflater.inflate(R.layout.dialogs_actions_bottom_sheet, null)
        dialogView.findViewById<View>(R.id.dialog_action_cancel).setOnClickListener { v ->
            bottomSheetDialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.dialog_action_clear).setOnClickListener { view ->
            // Clearing has no action here
        }
        // The sheet is dismissed right after the confirmation dialog is opened, so only the
        // confirmation stays on screen.
        dialogView.findViewById<View>(R.id.dialog_action_delete).setOnClickListener { view ->
            confirmDeleteChat(model)
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        // The bottom sheet container is looked up only after show(), when the dialog window holds
        // its views, and is made transparent so the inflated layout's own background shows.
        val bottomSheetView =
            bottomSheetDialog.window?.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheetView?.setBackgroundResource(android.R.color.transparent)
    }

    private fun confirmDeleteChat(model: DialogsModel) {
        val context = context ?: return
        // A quantity of 1 picks the singular wording, because only one chat is deleted here.
        val message = resources.getQuantityString(R.plurals.delete_selected_chats, 1)
        val dialog = ConfirmationDialog(context, message)
        dialog.noListener = { it.dismiss() }
        // Confirming does not delete anything directly. It posts a ClearUserRequest with the
        // account and peer ids on the default EventBus for a subscriber to handle.
        dialog.yesListener = {
            AnalyticsTracker.getInstance().sendEvent(
                "contacts",
                "DeleteThisChat",
                "PopupChatDeleteConfirmation"
            )
            EventBus.getDefault()
                .post(ClearUserRequest(model.accountId, model.peerId))
            it.dismiss()
        }
        dialog.show()
    }

    override fun showUnreadCounts(changedItems: List<Int>) {
        // Each entry is an adapter position. A repeated position is notified again.
        for (i in changedItems) {
            if (adapter != null) {
                adapter!!.notifyItemChanged(i)
            }
        }
    }

    private fun setupAddButton() {
        btnAddChat.setOnClickListener {
            AnalyticsTracker.getInstance().sendEvent(
                "callsAndChats", "Add button",
                "CallsAndChats"
            )
            startCreateChat()
        }
    }

    override fun showDialogs(dialogsModels: List<DialogsModel>) {
        // Both branches replace the adapter's items. The empty branch also sends onEmpty, once per
        // instance: a first empty load under MainActivity sends onEmpty and then onFinish, and
        // later empty loads send only onFinish.
        if (dialogsModels.isEmpty()) {
            adapter?.replaceDialogs(dialogsModels)
            if (launchedFromMain) {
                launchedFromMain = false
                callsObserver?.onEmpty()
            }
        } else {
            // A non-empty result replaces the adapter's current items.
            adapter?.replaceDialogs(dialogsModels)
        }
        // The one-shot listener removes itself before calling onFinish, so each showDialogs call
        // gives exactly one onFinish, after the next layout pass.
        btnAddChat.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                btnAddChat.viewTreeObserver.removeOnGlobalLayoutListener(this)
                callsObserver?.onFinish()
            }
        })
    }

    override fun showLoading() {
        // Redraws every row, not just the changed ones.
        adapter?.notifyDataSetChanged()
    }

    private fun startCreateChat() {
        val createChatIntent =
            Intent(activity, CreateChatActivity::class.java)
        activity?.startActivity(
            createChatIntent
        )
    }

    companion object {
        @kotlin.jvm.JvmStatic fun newInstance(): HistoryFragment {
            // Returns the HistoryFragment_ subclass, which is why this class is open; the
            // arguments bundle is empty.
            val historyFragment = HistoryFragment_()
            val args = Bundle()
            historyFragment.arguments = args
            return historyFragment
        }
    }
}
