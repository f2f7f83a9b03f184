/*
 * Declares counting, updating, listing and deleting chats keyed by a string peer value. Results
 * come back either as row entities or as Int affected-row counts.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity.UserChatItem
import com.jalranex.droidtranslator.data.datasource.local.entity.UserDetails
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones

abstract class ChatDao {

    abstract fun countChat(lang: String): Int


    abstract fun updateChat(lang: String, version: String, value: Int): Int

    abstract fun getAllChats(): List<UserChatItem>

    abstract fun findChats(lang: String, version: String): List<UserChatItem>

    abstract fun deleteChat(lang: String): Int

    /**
     * Calls countChat and then deleteChat with the same peerId, in that order, and returns
     * nothing, so callers cannot see how many rows were removed.
     */
    open fun deletePeer(peerId: String) {
        countChat(peerId)
        deleteChat(peerId)


    }

    abstract fun getChatPreviews(): List<UserDetails>

    abstract fun getConversations(lang: String): List<UserWithPhones>

    abstract fun getChatsByPeer(lang: String): List<UserChatItem>

    abstract fun getPreviewsByPeer(lang: String): List<UserDetails>


}
