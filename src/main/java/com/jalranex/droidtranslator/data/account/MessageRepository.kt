package com.jalranex.droidtranslator.data.account

import android.database.Cursor
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.mapper.MessageMapper.toEntity
import com.jalranex.droidtranslator.data.mapper.MessageMapper.toMessage
import com.jalranex.droidtranslator.data.codec.CallDurationCodec
import com.jalranex.droidtranslator.data.codec.LinkSerializer
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.CallMessage.CallState
import com.jalranex.droidtranslator.model.ChatMessagesModel
import com.jalranex.droidtranslator.model.FileMessage

/**
 * The DAO is fetched once, when this object is first accessed.
 */
object MessageRepository {
    @JvmField val instance = this

    private val messageDao = AppRoomDatabase.database.messageDao()

    /**
     * Save a message to the database.
     *
     * @param message The message to save
     * @param isNew selects which update of the stored packet follows the insert
     */
    fun saveMessage(message: AbstractMessage, isNew: Boolean = true) {
        // The insert runs first, so the follow-up update on the same peer and packet finds the
        // stored row.
        messageDao.insertMessage(message.toEntity())
        setReadFlag(message.peerId, message.packetId, isNew)
    }

    /**
     * Update the stored packet of a peer, depending on [read].
     */
    private fun setReadFlag(senderId: String, uniqueId: String, read: Boolean) {
        if (read) {
            messageDao.deleteByPacket(senderId, uniqueId)
        } else {
            messageDao.countByPacket(senderId, uniqueId)
        }
    }

    /**
     * Lookup a message for a specific peer and packet ID.
     *
     * @param packetId The unique packet identifier
     * @param peerId The peer's ID
     * @return The message if found, null otherwise
     */
    fun getMessageInPeer(packetId: String, peerId: String): AbstractMessage? {
        val entity = messageDao.findMessageByPacket(packetId, peerId)
        return if (entity != null) {
            entity.toMessage()
        } else {
            null
        }
    }

    /**
     * Lookup a message by its packet ID.
     *
     * @param packetId The unique packet identifier
     * @return The message if found, null otherwise
     */
    fun getMessageById(packetId: String): AbstractMessage? {
        val entity = messageDao.findMessage(packetId)
        return if (entity != null) {
            entity.toMessage()
        } else {
            null
        }
    }

    /**
     * Check if a message exists in the database.
     *
     * @param packetId The unique packet identifier to check
     * @return true if the message exists, false otherwise
     */
    fun hasMessage(packetId: String): Boolean {
        // A message counts as present when its packet text lookup is non-null.
        val text = messageDao.getPacketText(packetId)
        return text != null
    }

    /**
     * Update state of message.
     */
    fun updateMessageState(packetId: String, readFlag: Int): Int {
        messageDao.countUnread(packetId)
        return messageDao.deleteByPeerStatus(packetId, readFlag)
    }

    /**
     * Update the state of a message; for state 3 the message is first set to state 1.
     */
    fun updateMessageStatus(peerId: String, packetId: String, readFlag: Int): Int {
        var result: Int
        // State 3 first sets the message to state 1 and then updates by peer and packet. Only the
        // second update's count is returned. Other states ignore peerId.
        if (readFlag == 3) {
            updateMessageState(packetId, 1)
            result = messageDao.countPending(peerId, packetId, readFlag)
        } else {
            result = messageDao.countByPeerStatus(packetId, readFlag)
        }
        return result
    }

    /**
     * Store the translated text of a message.
     *
     * @param packetId The unique packet identifier of the message
     * @param translatedText The translated text
     */
    fun updateTranslatedText(packetId: String, translatedText: String): Int {
        return messageDao.markRead(packetId, translatedText)
    }

    /**
     * Store the recognized and translated text of a message.
     *
     * @param packetId The unique packet identifier of the message
     * @param recognizedText The recognized text
     * @param translatedText The translated text
     */
    fun updateRecognizedText(packetId: String, recognizedText: String, translatedText: String): Int {
        return messageDao.updateByPacket(packetId, recognizedText, translatedText)
    }

    /**
     * Update link details using the unique packet ID.
     */
    fun updateLinkMessage(
            packetId: String,
            description: String,
            finalUrl: String,
            imagePath: String,
            linkHost: String,
            expiryTime: Long
    ): Int {
        // LinkModel takes the image path first, then description, URL, host and expiry. This
        // differs from this method's parameter order.
        val model =
                LinkSerializer.LinkModel(imagePath, description, finalUrl, linkHost, expiryTime)

        val messageBody = LinkSerializer.serialize(model)

        return messageDao.updatePayload(packetId, messageBody)
    }

    /**
     * Update call state using the unique packet ID.
     */
    fun updateCallState(packetId: String, state: CallState, elapsedSeconds: Long) {
        val newState = state.value()
        // Every state except Missed marks the call message as read.
        val isRead = state != CallState.Missed

        // Accepted resets the stored duration to 0 seconds, and Ended stores elapsedSeconds. Other
        // states change only the read flag and state, keeping the payload, so elapsedSeconds is
        // used only for Ended.
        when (state) {
            CallState.Accepted ->
                    messageDao.updatePayloadState(
                                    packetId,
                                    isRead,
                                    newState,
                                    CallDurationCodec.encode(CallDurationCodec.CallDuration(0))
                            )
            CallState.Ended ->
                    messageDao.updatePayloadState(
                                    packetId,
                                    isRead,
                                    newState,
                                    CallDurationCodec.encode(CallDurationCodec.CallDuration(elapsedSeconds))
                            )
            else -> messageDao.updateReadState(packetId, isRead, newState)
        }
    }

    /**
     * Retrieve delivery state for message by unique packet ID, or -1 if there is none.
     */
    fun getMessageState(packetId: String): Int = messageDao.getRetryCount(packetId) ?: -1

    /**
     * Delete all messages for a specific peer.
     */
    fun deleteChatMessages(peerId: String) {
        messageDao.deleteByPeer(peerId)
    }

    /**
     * Delete a list of messages from storage.
     */
    fun deleteMessages(messages: List<AbstractMessage>) {
        // Messages are matched only by packetId; their other fields are ignored.
        messageDao.deleteByIds(messages.map { it.packetId })
    }

    fun clearMessages() {
        messageDao.countAll()
    }

    /**
     * Load messages of a peer, or of all peers when [peerId] is null.
     */
    fun getRecentMessages(peerId: String?, relativeOffset: Int): List<AbstractMessage> {
        // A null peerId loads messages of every peer.
        return if (peerId != null) {
            messageDao.getByPeerStatus(peerId, relativeOffset).map { it.toMessage() }
        } else {
            messageDao.getRecentMessages(relativeOffset).map { it.toMessage() }
        }
    }

    /**
     * Return the unread messages of a peer followed by its latest 30 messages.
     * When more than three messages are unread, an "unread_count" marker is placed after them.
     * @param peerId The peer's ID
     * @param state The text size applied to every returned message
     * @return the messages and the count of unread messages
     */
    fun getChatMessages(peerId: String, state: Int): ChatMessagesModel {
        // Initialize ArrayList for messages
        val messages: ArrayList<AbstractMessage> = ArrayList()

        val tempMessages = messageDao.getMessagesForPeer(peerId).map { it.toMessage() }

        messages.addAll(tempMessages)

        // Counted before the marker is added, so the returned count excludes the marker.
        val unreadCount = messages.size

        // Example: 5 unread messages give a marker with state 5 and type 21 at index 5. It takes
        // the date of the fifth message, and up to 30 recent messages follow. With 3 or fewer
        // unread messages, no marker is added.
        if (unreadCount > 3) {
            val marker = AbstractMessage().apply {
                this.peerId = peerId
                packetId = "unread_count"
                this.state = unreadCount
                this.type = 21
                date = messages[unreadCount - 1].date
            }
            messages.add(marker)
        }

        val recentMessages = messageDao.getByPeerLimit(peerId, 30).map { it.toMessage() }
        messages.addAll(recentMessages)
        // The marker gets the same text size as real messages.
        for (message in messages) {
            message.textSize = state
        }
        return ChatMessagesModel(messages, unreadCount)
    }

    /**
     * Load up to 30 messages of a chat relative to [timeStamp] and apply [state] as their text size.
     */
    fun getMessagesBefore(peerId: String, timeStamp: Long, state: Int): List<AbstractMessage> {
        val recordView = messageDao.getMessagesSince(peerId, timeStamp, 30)

        val messages = recordView.map { it.toMessage() }

        for (message in messages){
            message.textSize = state
        }

        return messages
    }

    /**
     * Return all stored messages.
     */
    fun getAllMessages(): List<AbstractMessage> {
        return messageDao.getAllMessages().map { it.toMessage() }
    }

    /**
     * Return the file messages stored for a peer.
     */
    fun getFileMessages(peerId: String): List<FileMessage> {
        val entities = messageDao.getStarred(peerId)

        return entities.map {
            // Every row from getStarred must map to a FileMessage, or the cast throws
            // ClassCastException.
            it.toMessage() as FileMessage
        }
    }

    fun getMessageType(packetId: String): Int {
        val count = messageDao.countByPeer(packetId)
        return count
    }

    /**
     * Return call messages whose status is 7 or 2.
     */
    fun getFailedCallMessages(): List<AbstractMessage> {
        // Filters in memory over the rows from offset 0. Only rows with retryCount 4 and status 7
        // or 2 are kept.
        return messageDao
                .getRecentMessages(0)
                .filter { entity ->
                    entity.retryCount == 4 &&
                            (entity.status == 7 ||
                                    entity.status == 2)
                }
                .map { entity -> entity.toMessage() }
    }

    /**
     * Selects the peer's messages of type 1 or 4 in rowid order. The LEFT JOIN keeps messages
     * whose sender has no user row, with a null full_name. The caller owns the returned Cursor and
     * must close it.
     */
    fun getMessageCursor(userId: String, accountId: String): Cursor {
        val query =
                "SELECT m.*, u.full_name FROM MESSAGES m LEFT JOIN users AS u ON u.user_id = m.sender_id WHERE m.peer_id = ? AND (m.type = 1 OR m.type = 4) ORDER BY m.rowid"
        return AppRoomDatabase.database.query(query, arrayOf(userId))
    }
}
