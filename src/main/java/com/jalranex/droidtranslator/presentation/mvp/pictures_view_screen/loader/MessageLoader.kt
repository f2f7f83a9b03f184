/*
 * Wraps repository reads for the pictures view screen in Observables: the file messages of one
 * peer and a sender's name. Each read sits in a Callable that runs only on subscription, and both
 * streams pass through getTransformer from BasePresenter.
 */
package com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.loader

import com.jalranex.droidtranslator.data.account.MessageRepository
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.model.FileMessage
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import io.reactivex.Observable
import java.util.concurrent.Callable

class MessageLoader : BasePresenter() {
    fun getMessages(accountId: String, peerId: String): Observable<List<FileMessage>> =
                Observable.fromCallable(MessagesCallable(peerId))
                .compose(getTransformer())

    fun getSenderName(senderId: String): Observable<String> = Observable.fromCallable(SenderNameCallable(senderId)).compose(getTransformer())


    private class MessagesCallable(private val peerId: String) : Callable<List<FileMessage>> {
        override fun call(): List<FileMessage> = loadMessages()
        fun loadMessages(): List<FileMessage> = MessageRepository.getFileMessages(peerId)

    }

    private class SenderNameCallable(private val senderId: String) : Callable<String> {
        override fun call(): String = loadSenderName()
        /**
         * An unknown sender id yields an empty string, since Observable.fromCallable would signal
         * an error on a null result.
         */
        fun loadSenderName(): String = UserRepository.getUserById(senderId)?.name ?: ""
    }
}
