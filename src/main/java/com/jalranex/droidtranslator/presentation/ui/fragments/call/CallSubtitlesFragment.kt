/*
 * Shows the call transcript as a list anchored to the bottom, fed by a Cursor that
 * MessageRepository supplies on a background loader thread. newInstance places the contact and
 * account login in the arguments and registers the fragment with the presenter through
 * setChatListener. onCreate reads those arguments back and builds the adapter, and onViewCreated
 * attaches the adapter to the RecyclerView. loadSubtitles and reloadSubtitles both drive loader id
 * 0, and each finished load swaps its cursor into the adapter and scrolls to the last row unless
 * the loader was built with skipUpdateUI.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.call

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.AsyncTaskLoader
import android.support.v4.content.Loader
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.callbacks.OnStartListener
import com.jalranex.droidtranslator.data.account.MessageRepository
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.call.presenter.CallMenuPresenter
import com.jalranex.droidtranslator.presentation.mvp.flags.Lifecycle
import com.jalranex.droidtranslator.presentation.ui.adapters.TranscriptCursorAdapter
import com.jalranex.droidtranslator.util.AppUtils

class CallSubtitlesFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, Lifecycle {

    /**
     * The inflated root view itself, assigned in onViewCreated.
     */
    private lateinit var listView: RecyclerView
    /**
     * Created in onCreate and attached to the list in onViewCreated; the loader callbacks check it
     * for null.
     */
    private var adapter: TranscriptCursorAdapter? = null
    private var contact: User? = null
    private var accountLogin: String? = null
    /**
     * Set when loadSubtitles is called before the fragment is added. onCreate replays that
     * request.
     */
    private var loadPending: Boolean = false
    /**
     * Host activity to tell about scrolling, or null when the activity does not implement
     * OnStartListener.
     */
    private var listener: OnStartListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreateLoader dereferences contact with !!, so these arguments must be present before
        // any load starts.
        val bundle = arguments
        if (bundle != null) {
            contact = bundle.getParcelable("contact")
            accountLogin = bundle.getString("account_login")
        }
        adapter = TranscriptCursorAdapter()
        listener = activity as? OnStartListener
        // isAdded is already true by onCreate, so this call reaches initLoader.
        if (loadPending) {
            loadPending = false
            loadSubtitles()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout root must be a RecyclerView, because onViewCreated casts it to one.
        return inflater.inflate(R.layout.fragment_call_subtitles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Lays rows out from the bottom, so a short transcript sits at the bottom edge like a
        // chat.
        manager.stackFromEnd = true
        listView = view as RecyclerView
        listView.layoutManager = manager
        // Reports every scroll callback to the host as user activity.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (this@CallSubtitlesFragment.listener != null) {
                    listener!!.onUserAction()
                }
            }
        })
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With a navigation bar, the list is padded at the bottom by
        // call_bottom_margin_for_navigation_bar so the last lines stay above the bar.
        if (AppUtils.hasNavigationBar(activity)) {
            val bottomMargin = resources.getDimensionPixelSize(R.dimen.call_bottom_margin_for_navigation_bar)
            params.bottomMargin = bottomMargin
            listView.setPadding(0, 0, 0, bottomMargin)
        } else {
            params.bottomMargin = 0
            listView.setPadding(0, 0, 0, 0)
        }
        listView.adapter = adapter
    }

    private fun scrollToBottom() {
        // With 3 rows this scrolls to position 2, the newest line.
        listView.scrollToPosition(adapter!!.itemCount - 1)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun loadSubtitles() {
        if (isAdded) {
            // initLoader needs an attached fragment, so the load is deferred until onCreate.
            loaderManager.initLoader(0, null, this)
        } else {
            loadPending = true
        }
    }

    override fun reloadSubtitles() {
        // LoaderManager must be called on the main thread, and this may be called from elsewhere;
        // activity!! requires the fragment to be attached.
        activity!!.runOnUiThread { loaderManager.restartLoader(0, null, this@CallSubtitlesFragment) }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Both loader calls in this class pass null args, so they take the path on the following
        // line with skipUpdateUI false.
        if (args != null && args.getBoolean("skipUpdateUI")) {
            return CallSubtitlesLoader(activity!!, accountLogin, contact!!.userId, true)
        }
        return CallSubtitlesLoader(context!!, accountLogin, contact!!.userId)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Smart-casts the loader so that isSkipUpdateUi can be read below.
        loader as CallSubtitlesLoader
        if (adapter != null) {
            adapter!!.swapCursor(data)
            adapter!!.notifyDataSetChanged()
            if (!loader.isSkipUpdateUi) {
                scrollToBottom()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (adapter != null) {
            // Drops the cursor before the loader releases it, so the adapter never reads a closed
            // cursor.
            adapter!!.swapCursor(null)
            adapter!!.notifyDataSetChanged()
        }
    }

    private class CallSubtitlesLoader @JvmOverloads constructor(context: Context, accountLogin:
    String?, userId: String?, skipUpdateUI: Boolean = false) : AsyncTaskLoader<Cursor>(context) {
        private val accountLogin: String?
        private val userId: String?
        private val skipUpdateUI: Boolean

        val isSkipUpdateUi: Boolean
            get() = skipUpdateUI

        init {
            this.accountLogin = accountLogin
            this.userId = userId
            this.skipUpdateUI = skipUpdateUI
        }

        override fun onStartLoading() {
            // No delivered cursor is cached, so every start runs a fresh query.
            forceLoad()
        }

        override fun onCanceled(data: Cursor?) {
            // A cancelled load's cursor is never delivered, so it is closed here.
            data?.close()
        }

        override fun loadInBackground(): Cursor? {
            // Both values are required: a null userId or accountLogin throws on the loader thread.
            return MessageRepository.getMessageCursor(userId!!, accountLogin!!)
        }
    }

    companion object {

        /**
         * Unlike CallMenuFragment, the presenter is not stored; the fragment is only registered as
         * its chat listener.
         */
        fun newInstance(
                presenter: CallMenuPresenter, contact: User, accountLogin: String): CallSubtitlesFragment {
            val fragment = CallSubtitlesFragment()
            val bundle = Bundle()
            bundle.putParcelable("contact", contact)
            bundle.putString("account_login", accountLogin)
            fragment.arguments = bundle
            presenter.setChatListener(fragment)
            return fragment
        }
    }
}
