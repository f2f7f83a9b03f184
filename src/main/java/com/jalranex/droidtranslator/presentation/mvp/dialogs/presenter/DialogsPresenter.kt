/*
 * Keeps a dialogs screen in step with EventBus events by reloading the list from DialogsLoader or
 * patching statuses in place, all on the main thread. The constructor marks the presenter resumed
 * and registers it on the default bus; run2 unregisters it. While paused, every handler only sets
 * pendingUpdate, so any number of events collapse into one loadDialogs call on the next onResume.
 * The last loaded list is kept in dialogs so updatePeerStatus can change items and report their
 * indices to the view.
 */
package com.jalranex.droidtranslator.presentation.mvp.dialogs.presenter

import com.jalranex.droidtranslator.executors.WorkExecutor
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.model.events.chat_rooms.DraftChanged
import com.jalranex.droidtranslator.model.events.chat_rooms.RoomChanged
import com.jalranex.droidtranslator.model.events.contacts.UserStatusChanged
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged
import com.jalranex.droidtranslator.model.events.messaging.HistoryWasDeleted
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged
import com.jalranex.droidtranslator.model.events.messaging.MessageWasDeleted
import com.jalranex.droidtranslator.model.events.messaging.NewChatMessage
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessagesCountOnUi
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.presentation.mvp.dialogs.load.DialogsLoader
import com.jalranex.droidtranslator.presentation.mvp.dialogs.view.DialogsView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executor

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DialogsPresenter : BasePresenter2 {
    /**
     * Source of the dialogs Observable read on each loadDialogs call.
     */
    private val model: DialogsLoader
    // Set when an update arrives while paused; applied on resume.
    private var pendingUpdate: Boolean = false
    /**
     * Set true in the constructor, so events that arrive before the first onResume reload at once
     * instead of waiting.
     */
    private var resumed: Boolean = false
    /**
     * Last list delivered by a successful load; null until then. It is not cleared on error, and
     * its identity tells updatePeerStatus whether a newer load has replaced the list.
     */
    private var dialogs: List<DialogsModel>? = null
    private val view: DialogsView

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUpdateMessagesCountOnUiEvent(event: UpdateMessagesCountOnUi) {
        this.reloadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleContactsDataChangedEvent(event: UsersDataChanged) {
        // An error event is ignored only while resumed; while paused it still marks a pending
        // reload.
        if (this.resumed) {
            if (event.isError()) {
                return
            }

            this.loadDialogs()
        } else {
            this.pendingUpdate = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleUserStatusChangedEvent(event: UserStatusChanged) {
        if (this.resumed) {
            this.updatePeerStatus(event.userId, event.status)
        } else {
            this.pendingUpdate = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleNewMessage(message: NewChatMessage) {
        this.reloadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMessageWasDeleted(event: MessageWasDeleted) {
        this.reloadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMessageStateChangedEvent(event: MessageStateChanged) {
        if (this.resumed) {
            if (event.isError()) {
                return
            }

            // Events still reporting progress do not reload; only the state change without
            // progress does, so intermediate progress events cause no load.
            if (!event.hasProgress()) {
                this.loadDialogs()
            }
        } else {
            this.pendingUpdate = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomChanged(event: RoomChanged) {
        if (this.resumed) {
            // An avatar-only change calls showLoading without reloading the list; any other room
            // change reloads.
            if (event.isAvatarOnlyChanged) {
                this.view.showLoading()
            } else {
                this.loadDialogs()
            }
        } else {
            this.pendingUpdate = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomChanged(draftChanged: DraftChanged) {
        this.reloadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatHistoryDeleted(event: HistoryWasDeleted) {
        this.reloadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMessageStateChangedEvent(event: UpdateCallState) {
        this.reloadDialogs()
    }

    constructor(view: DialogsView) : super() {
        // Fields are set before registering so a handler running after register finds view and
        // model ready.
        this.model = DialogsLoader()
        this.resumed = true
        this.view = view
        EventBus.getDefault().register(this)
    }

    public override fun run2() {
        super.run2()
        // Unregisters after super.run2 so no further events reach this presenter.
        EventBus.getDefault().unregister(this)
    }

    fun onResume() {
        this.resumed = true
        // The flag is cleared before loading, so a second onResume without new events does not
        // load again.
        if (this.pendingUpdate) {
            this.pendingUpdate = false
            this.loadDialogs()
        }

    }

    fun onPause() {
        // Only flips the flag; loads already in flight still deliver to the view.
        this.resumed = false
    }

    fun loadDialogs() {
        // Each call subscribes anew and registers a new disposable; overlapping loads each
        // deliver, and the last to finish is what the view shows. On error the view gets an empty
        // list while dialogs keeps its previous value.
        val disposable = this.model.dialogs.subscribe(Consumer<List<DialogsModel>> it@{ result ->
            dialogs = result
            view.showDialogs(dialogs)
        }, Consumer<Throwable> it@{
            view.showDialogs(ArrayList<DialogsModel>())
        })
        this.addDisposable(disposable)
    }

    private fun reloadDialogs() {
        if (this.resumed) {
            this.loadDialogs()
        } else {
            pendingUpdate = true
        }
    }

    private fun updatePeerStatus(peerId: String, status: String) {
        // Runs on the main thread and changes DialogsModel objects inside the list already
        // shown. The emitted positions are indices into that list.
        val shown = dialogs
        val disposable = Observable.fromCallable({
            val updatedPositions = ArrayList<Int>()
            if (shown != null) {
                if (!shown.isEmpty()) {
                    val dialogsCount = shown.size
                    for (i in 0 until dialogsCount) {
                        val dialog = shown[i]
                        // Example: for shown items (p1, "online"), (p2, "offline"), (p1,
                        // "autoreply") and an event for p1 with "away", only index 0 changes and
                        // [0] is emitted; autoreply items, null statuses and already equal
                        // statuses are skipped.
                        if (dialog.getPeerId() != null && dialog.getPeerId() == peerId && dialog.getStatus() != null && dialog.getStatus() != "autoreply" && dialog.getStatus() != status) {
                            dialog.setStatus(status)
                            updatedPositions.add(i)
                        }
                    }
                }
            }
            updatedPositions
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<Int>> it@{ positions ->
            if (dialogs !== shown) {
                return@it
            }
            // While paused, the in-place changes are already made but the view learns of them
            // later through a full reload.
            if (resumed) {
                view.showUnreadCounts(positions)
            } else {
                pendingUpdate = true
            }
        }, DialogsPresenter.ErrorPrinter.INSTANCE)
        this.addDisposable(disposable)
    }

    /**
     * Shared error handler that prints the stack trace; passing an onError consumer keeps RxJava
     * from routing the error to its global handler.
     */
    private class ErrorPrinter : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            printError(throwable)
        }

        private fun printError(throwable: Throwable) {
            throwable.printStackTrace()
        }

        companion object {
            /**
             * One stateless instance shared by every subscription that uses it.
             */
            public val INSTANCE: DialogsPresenter.ErrorPrinter = DialogsPresenter.ErrorPrinter()
        }
    }
}
