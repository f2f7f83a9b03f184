/*
 * Runs the chat screen's data work off the main thread. Each operation wraps one repository,
 * dictionary or file call in a small Callable and turns it into a one-item Observable with
 * fromCallable. It then either runs on DbExecutor with results on the Android main thread, or
 * applies the transformer from getTransformer. Nothing runs until a caller subscribes, and an
 * exception thrown inside a task, including a failed !! on a missing record, reaches the
 * subscriber as an error rather than an item. loadChatScreen joins three of these loaders into one
 * ChatSession, while the store, mark-read and draft methods at the end run synchronously on the
 * caller's thread.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat

import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.data.account.MessageRepository
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.executors.DbExecutor
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.ChatMessagesModel
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import com.jalranex.droidtranslator.util.FileUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ChatPresenter : BasePresenter(), ChatPresenterApi {

    /**
     * Fetches one user by jid; the !! turns a missing user into a NullPointerException, which
     * fromCallable delivers as onError.
     */
    private class LoadUserTask(private val jid: String) : Callable<User> {
        override fun call(): User = execute()
        private fun execute(): User = UserRepository.getUserById(jid)!!
    }

    /**
     * Only userId reaches the task; the query starts on DbExecutor at subscription and the User is
     * delivered on the main thread.
     */
    override fun loadUser(accountId: String, userId: String): Observable<User> =
        Observable.fromCallable(LoadUserTask(userId))
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Passes its three values unchanged to MessageRepository.getMessagesBefore and emits whatever
     * list comes back.
     */
    private class LoadMessagesPageTask(
        private val peerId: String,
        private val beforeMessageId: Long,
        private val count: Int
    ) : Callable<List<AbstractMessage>> {
        override fun call(): List<AbstractMessage> = execute()
        private fun execute(): List<AbstractMessage> =
            MessageRepository.getMessagesBefore(peerId, beforeMessageId, count)
    }

    override fun loadMessages(peerId: String, beforeMessageId: Long, count: Int): Observable<List<AbstractMessage>> =
        Observable.fromCallable(LoadMessagesPageTask(peerId, beforeMessageId, count))
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Loads the ChatMessagesModel for one numbered page; this loader is not part of
     * ChatPresenterApi, but loadChatScreen uses it as the third source of its zip.
     */
    private class LoadChatMessagesTask(
        private val peerId: String,
        private val page: Int
    ) : Callable<ChatMessagesModel> {
        override fun call(): ChatMessagesModel = execute()
        private fun execute(): ChatMessagesModel = MessageRepository.getChatMessages(peerId, page)
    }

    /** Loads a page of messages for a chat screen. */
    fun loadChatMessages(peerId: String, page: Int): Observable<ChatMessagesModel> =
        Observable.fromCallable(LoadChatMessagesTask(peerId, page))
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Looks up one message by packet id within the contact's conversation; a null result fails the
     * stream through the !!.
     */
    private class LoadMessageTask(
        private val packetId: String,
        private val contactJid: String
    ) : Callable<AbstractMessage> {
        override fun call(): AbstractMessage = execute()
        private fun execute(): AbstractMessage =
            MessageRepository.getMessageInPeer(packetId, contactJid)!!
    }

    /**
     * Threading here comes from getTransformer rather than the explicit DbExecutor scheduling used
     * by the loaders above.
     */
    override fun loadMessage(packetId: String, peerId: String): Observable<AbstractMessage> =
        Observable.fromCallable(LoadMessageTask(packetId, peerId)).compose(getTransformer())

    /**
     * Removes the dialog with contactJid only when getMessageType(packetId) is above zero: a type
     * of 2 removes it and emits true, while 0 or a negative value leaves it and emits false.
     */
    private class DeletePeerIfExistsTask(
        private val packetId: String,
        private val contactJid: String
    ) : Callable<Boolean> {
        override fun call(): Boolean = execute()
        private fun execute(): Boolean {
            return if (MessageRepository.getMessageType(packetId) > 0) {
                ChatRoomRepository.removeDialog(contactJid)
                true
            } else false
        }
    }

    override fun deleteChatIfExists(packetId: String, peerId: String): Observable<Boolean> =
        Observable.fromCallable(DeletePeerIfExistsTask(packetId, peerId)).compose(getTransformer())

    /**
     * Deletes the given messages, then removes the dialog with contactJid; emits true once both
     * calls return, and an exception from either becomes an error instead.
     */
    private class SaveMessagesTask(
        private val messages: List<AbstractMessage>,
        private val contactJid: String
    ) : Callable<Boolean> {
        override fun call(): Boolean = execute()
        private fun execute(): Boolean {
            MessageRepository.deleteMessages(messages)
            ChatRoomRepository.removeDialog(contactJid)
            return true
        }
    }

    override fun saveMessages(messages: List<AbstractMessage>, peerId: String): Observable<Boolean> =
        Observable.fromCallable(SaveMessagesTask(messages, peerId)).compose(getTransformer())

    /**
     * Removes the files belonging to the given messages through FileUtils; the message records
     * themselves are not touched here.
     */
    private class DeleteMessagesTask(
        private val items: List<AbstractMessage>
    ) : Callable<Boolean> {
        override fun call(): Boolean = transformer()
        private fun transformer(): Boolean {
            FileUtils.deleteFileMessages(items)
            return true
        }
    }

    override fun deleteMessages(items: List<AbstractMessage>): Observable<Boolean> =
        Observable.fromCallable(DeleteMessagesTask(items)).compose(getTransformer())

    /**
     * The emitted true only signals that deleteFile returned without throwing.
     */
    private class DeleteFileTask(private val filePath: String) : Callable<Boolean> {
        override fun call(): Boolean = execute()
        private fun execute(): Boolean { FileUtils.deleteFile(filePath); return true }
    }

    override fun deleteFile(filePath: String): Observable<Boolean> =
        Observable.fromCallable(DeleteFileTask(filePath)).compose(getTransformer())

    /**
     * The dictionary is read lazily at subscription time, using the presenter's context to map
     * language to the extended two-character code from LanguagesDictionary.
     */
    override fun getLanguageCode(language: String): Observable<String> =
        Observable.fromCallable<String>(Callable {
            LanguagesDictionary.getInstance(context).getLanguagesExtendedTwoCharCode(language)
        }).compose(getTransformer())

    /**
     * Stateless singleton task that reads the current user's details; a null result fails through
     * !!.
     */
    private object LoadCurrentUserTask : Callable<User> {
        override fun call(): User = execute()
        private fun execute(): User = UserRepository.getCurrentUserDetails()!!
    }

    /**
     * Has no scheduler of its own, so it runs wherever it is subscribed; inside loadChatScreen
     * that is DbExecutor, through the outer subscribeOn.
     */
    private fun loadCurrentUser(accountLogin: String): Observable<User> =
        Observable.fromCallable(LoadCurrentUserTask)

    /**
     * Falls back to ChatRoom.createStub() when findRoom returns null, so the stream still emits a
     * room; with RxJava 2 a null from fromCallable would become an error and abort the zip in
     * loadChatScreen.
     */
    private class LoadChatRoomTask(private val peerId: String) : Callable<ChatRoom> {
        override fun call(): ChatRoom = execute()
        private fun execute(): ChatRoom =
            ChatRoomRepository.findRoom(peerId, false) ?: ChatRoom.createStub()
    }

    override fun loadChatRoom(peerId: String): Observable<ChatRoom> =
        Observable.fromCallable(LoadChatRoomTask(peerId))
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Builds one ChatSession from the three results, in the same order as the zip's sources.
     */
    private object ChatScreenCombiner :
        Function3<User, ChatRoom, ChatMessagesModel, ChatSession> {
        override fun apply(
            account: User,
            chatRoom: ChatRoom,
            messages: ChatMessagesModel
        ): ChatSession = ChatSession(account, chatRoom, messages)
    }

    /**
     * zip waits for one item from each source and emits a single ChatSession; if any source
     * errors, for example because the current user is missing, the whole screen load fails with
     * that error.
     */
    override fun loadChatScreen(
        accLogin: String,
        peerId: String,
        chatPage: Int
    ): Observable<ChatSession> =
        Observable.zip(
            loadCurrentUser(accLogin),
            loadChatRoom(peerId),
            loadChatMessages(peerId, chatPage),
            ChatScreenCombiner
        )
        .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The Boolean comes straight from UserRepository.hasUserFlag for the jid.
     */
    private class CheckUserTask(private val jid: String) : Callable<Boolean> {
        override fun call(): Boolean = execute()
        private fun execute(): Boolean = UserRepository.hasUserFlag(jid)
    }

    override fun checkUserExists(jid: String): Observable<Boolean> =
        Observable.fromCallable(CheckUserTask(jid))
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Writes synchronously on the caller's thread, keyed by the room's own peerId.
     */
    override fun storeChatRoom(roomModel: ChatRoom) {
        ChatRoomRepository.addRoom(roomModel, roomModel.peerId)
    }

    /**
     * Both ids are required; if either is null nothing is saved.
     */
    override fun updateMessageStatus(accountId: String?, contactJid: String?) {
        if (accountId != null && contactJid != null)
            ChatRoomRepository.saveDraft(accountId, contactJid)
    }

    /**
     * A null contactJid is ignored and nothing is marked.
     */
    override fun markRead(contactJid: String?) {
        if (contactJid != null) ChatRoomRepository.markAsRead(contactJid)
    }

    /**
     * A null accountId returns at once without a repository call.
     */
    override fun getChatNote(accountId: String?): String =
        if (accountId == null) "" else ChatRoomRepository.getDraft(accountId)
}
