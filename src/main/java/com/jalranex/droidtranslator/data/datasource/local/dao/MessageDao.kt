/*
 * Declares the message store's counts, updates, inserts, queries and deletes, mostly filtered by a
 * peer string plus a packet id or a status. Counts and changes come back as Int row totals.
 * countPending is the one concrete method: it chains a status count into a conditional pair delete
 * and sums both results.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2

abstract class MessageDao {

    abstract fun countAll(): Int

    abstract fun countByPeer(lang: String): Int


    abstract fun countByPeerStatus(lang: String, status: Int): Int


    abstract fun countByPacket(lang: String, packetId: String): Int

    abstract fun updateByPacket(lang: String, packetId: String, value: String): Int


    abstract fun updateReadState(lang: String, read: Boolean, status: Int): Int

    abstract fun updatePayloadState(
        lang: String,
        read: Boolean,
        status: Int,
        payload: ByteArray
    ): Int

    abstract fun updatePayload(
        lang: String,
        payload: ByteArray
    ): Int

    abstract fun deleteByIds(ids: List<String>): Int

    abstract fun insertMessage(message: Message2): Long

    abstract fun getRecentMessages(limit: Int): List<Message2>

    abstract fun getMessagesSince(lang: String, since: Long, limit: Int): List<Message2>

    abstract fun deleteByPeer(lang: String): Int

    abstract fun deleteByPeerStatus(lang: String, status: Int): Int


    abstract fun deleteByPacket(lang: String, packetId: String): Int

    abstract fun getAllMessages(): List<Message2>


    abstract fun countUnread(lang: String): Int


    abstract fun markRead(lang: String, packetId: String): Int

    abstract fun getUnsent(): List<Message2>

    abstract fun getByPeerStatus(lang: String, status: Int): List<Message2>


    abstract fun deleteByPair(lang: String, packetId: String): Int



    // When the status count is positive, the pair is also deleted and its count added.
    open fun countPending(peerId: String, packetId: String, status: Int): Int {
        // Starts from the number of rows matching the status; when that is 0, the method returns 0
        // and deletes nothing.
        var totalChanges = countByPeerStatus(packetId, status)
        if (totalChanges > 0) {
            // For example, a status count of 2 and a pair delete removing 1 row give a result of
            // 3.
            totalChanges += deleteByPair(peerId, packetId)
        }
        return totalChanges
    }


    abstract fun getPacketText(lang: String): String

    abstract fun getByPeerLimit(lang: String, count: Int): List<Message2>

    abstract fun findMessage(packetId: String): Message2

    abstract fun findMessageByPacket(lang: String, packetId: String): Message2

    abstract fun getMessagesForPeer(lang: String): List<Message2>

    abstract fun getStarred(lang: String): List<Message2>

    /**
     * The nullable Int lets this lookup return no value rather than a number.
     */
    abstract fun getRetryCount(lang: String): Int?

}
