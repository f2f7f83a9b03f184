/*
 * Drives a group-chat picker screen. loadContacts fetches every contact through ContactsPresenter,
 * drops service contacts and hands the rest to the view as one list. createGroupChat turns the
 * chosen users into ids, asks MultiChatCreator to build the chat on the WorkExecutor thread and
 * reports back on the main thread. Each subscription is passed to addDisposable.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts

import android.util.Log
import com.jalranex.droidtranslator.chat.MultiChatCreator
import com.jalranex.droidtranslator.executors.WorkExecutor
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.presentation.mvp.contacts.presenter.ContactsPresenter
import com.jalranex.droidtranslator.util.AnalyticsTracker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class GroupChatPresenter(val view: GroupChatView) : BasePresenter2() {
    private val chatModel = ContactsPresenter()

    fun loadContacts() {
        // The list is split into single users, filtered and regathered with toList, so the view
        // gets one list once the source completes; errors are only logged and the view is not
        // told.
        val disposable = chatModel
                .loadAllDrotrContacts()
                .flatMap { Observable.fromIterable(it) }
                .filter { user -> !user.isServiceContact }
                .toList()
                .subscribe({ users -> view.showContacts(users) },
                        { e -> Log.d("sync_contacts", "getLastDrotrContacts error : " + e.message) })
        addDisposable(disposable)
    }

    fun createGroupChat(users: List<User>) {
        view.showLoading()

        // An empty selection makes no create call: loading is hidden and showNoUsers is shown
        // instead.
        if (users.isNotEmpty()) {
            val usersId = ArrayList<String>(users.size)
            for (user in users) {
                usersId.add(user.userId)
            }

            val creator = MultiChatCreator("Group chat", usersId)
            val disposable = creator.createChat()
                    .subscribeOn(Schedulers.from(WorkExecutor))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { chat ->
                        if (chat != null) {
                            AnalyticsTracker.getInstance().sendEvent("group chat", "SuccessfullCreateGroupChat", "CreateGroupChat")
                            view.hideLoading()
                            // The chat's accountId and peerId go to the view's accoundId and
                            // roomId parameters.
                            view.openChat(chat.accountId, chat.peerId)
                        }
                    }, Consumer {
                        AnalyticsTracker.getInstance().sendEvent("group chat", "ErrorCreateGroupChat", "CreateGroupChat")
                        view.hideLoading()
                        view.showError()
                    })
            addDisposable(disposable)
        } else {
            view.hideLoading()
            view.showNoUsers()
        }
    }
}
