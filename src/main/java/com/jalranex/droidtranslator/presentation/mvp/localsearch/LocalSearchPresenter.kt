/*
 * Loads the recent chats once at construction and, for each filter change, runs two searches on
 * the io scheduler: chats through findDialogs and rooms through filterRooms. Results come back on
 * the main thread to LocalSearchView. Each search keeps its own handle, so a new query cancels
 * only the older search of the same kind.
 */
package com.jalranex.droidtranslator.presentation.mvp.localsearch

import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.model.DialogsModel
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class LocalSearchPresenter(private val view: LocalSearchView) : BasePresenter2() {

    /**
     * Despite its name, holds the latest filtered chats search, not the recent-chats load.
     */
    private var recentChatsSubscription: Disposable? = null;
    /**
     * Holds the latest filtered rooms search, whose results are shown as messages.
     */
    private var chatsSubscription: Disposable? = null;

    init {
        // Runs on construction, so the view must be ready to receive results when the presenter is
        // made.
        loadRecentChats()
    }

    /**
     * The two searches finish independently; either list may reach the view first.
     */
    fun onFilterChanged(filter: String){
        loadChatsByFilter(filter)
        loadDialogsByFilter(filter)
    }

    private fun loadRecentChats(){
        var disposable = Observable.fromCallable { ChatRoomRepository.searchDialogs("") }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onRecentChatsLoaded)
        addDisposable(disposable)
    }

    private fun onRecentChatsLoaded(chats: List<ChatItem>){
        view.showRecentChats(chats)
    }

    private fun loadChatsByFilter(filter: String){
        // cancel a search that is still running before starting a new one
        if (recentChatsSubscription != null && !recentChatsSubscription!!.isDisposed){
            recentChatsSubscription?.dispose()
        }
        // If the previous search was disposed above, its stale results never reach the view.
        recentChatsSubscription = Observable.fromCallable { ChatRoomRepository.findDialogs(filter) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { chats: List<ChatItem> -> view.showChats(chats)}
        addDisposable(recentChatsSubscription!!)
    }

    private fun loadDialogsByFilter(filter: String) {
        // Same cancel-then-restart as loadChatsByFilter, so only the newest query's rooms are
        // shown.
        if (chatsSubscription != null && !chatsSubscription!!.isDisposed) {
            chatsSubscription?.dispose()
        }
        chatsSubscription = Observable.fromCallable { ChatRoomRepository.filterRooms(filter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dialogs: List<DialogsModel> -> view.showMessages(dialogs) }
        addDisposable(chatsSubscription!!)
    }
}
