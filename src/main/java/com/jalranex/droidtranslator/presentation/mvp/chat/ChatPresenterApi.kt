/*
 * Contract the chat screen uses to reach its data. Most calls return a cold Observable that does
 * its work only when subscribed, while storeChatRoom, updateMessageStatus, markRead and
 * getChatNote act or return directly.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat

import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.User
import io.reactivex.Observable

interface ChatPresenterApi {
    fun loadUser(accountId: String, userId: String): Observable<User>
    fun loadMessages(peerId: String, beforeMessageId: Long, count: Int): Observable<List<AbstractMessage>>
    /**
     * Emits one ChatSession that bundles the current user, the chat room and one page of messages.
     */
    fun loadChatScreen(accLogin: String, peerId: String, chatPage: Int): Observable<ChatSession>
    fun deleteMessages(items: List<AbstractMessage>): Observable<Boolean>
    fun storeChatRoom(roomModel: ChatRoom)
    fun deleteChatIfExists(packetId: String, peerId: String): Observable<Boolean>
    fun deleteFile(filePath: String): Observable<Boolean>
    fun updateMessageStatus(accountId: String?, contactJid: String?)
    fun markRead(contactJid: String?)
    /**
     * Takes a nullable id; a null accountId yields a result without any lookup in ChatPresenter.
     */
    fun getChatNote(accountId: String?): String
    fun loadChatRoom(peerId: String): Observable<ChatRoom>
    fun saveMessages(messages: List<AbstractMessage>, peerId: String): Observable<Boolean>
    fun loadMessage(packetId: String, peerId: String): Observable<AbstractMessage>
    fun getLanguageCode(language: String): Observable<String>
    fun checkUserExists(jid: String): Observable<Boolean>
}
