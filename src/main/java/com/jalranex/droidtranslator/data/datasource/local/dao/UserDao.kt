/*
 * Declares per-peer user lookups and role, flag, rank and enabled updates, plus storage of a
 * Conversation together with its Participant2 list taken from a UserWithPhones. The three open
 * helpers share one guard: when either userEntity or phonesEmails is null, they touch nothing and
 * return -1. Otherwise each writes the Conversation first and then passes the participant list to
 * a second DAO call.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2
import com.jalranex.droidtranslator.data.datasource.local.entity.MiniUser
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones

abstract class UserDao {

    abstract fun getPeerUnread(lang: String): Int

    abstract fun countUsers(lang: String): Int

    abstract fun countByPeerAndUser(lang: String, conf: String): Int

    abstract fun updateUserRole(lang: String, conf: String, status: String): Int

    abstract fun updateUserFlag(lang: String, conf: String, status: Boolean): Int

    abstract fun updateUserFlags(lang: String, conf: String, value: Boolean, value2: Boolean, status: Boolean): Int

    abstract fun updateUserRank(lang: String, conf: String, value: Int): Int

    abstract fun updateUserEnabled(lang: String, value: Boolean): Int

    abstract fun getUserInfo(lang: String): MiniUser

    abstract fun getPeerTitle(lang: String): String

    abstract fun isPeerActive(lang: String): Boolean

    abstract fun getUserLevel(lang: String): Int

    abstract fun getLastActive(peerId: String): Long

    abstract fun insertConversation(peer: Conversation): Long

    abstract fun getAllConversations(): List<UserWithPhones>

    abstract fun getConversationsByIds(peerIds: List<String>): List<UserWithPhones>

    abstract fun getAllPeerIds(): List<String>

    abstract fun getConversationsOf(lang: String): List<UserWithPhones>

    abstract fun getConversationsByUser(userId: String): List<UserWithPhones>

    abstract fun insertParticipants(memberships: List<Participant2>)

    /**
     * Inserts the conversation and then its participants unconditionally, returning the id from
     * insertConversation. For example, a conversation insert returning 5 yields 5 after the
     * participants are written.
     */
    open fun saveUserAndParticipants(user: UserWithPhones): Long {
        return if (user.userEntity != null && user.phonesEmails != null) {
            val id = insertConversation(user.userEntity!!)
            insertParticipants(user.phonesEmails!!)
            id
        } else -1L
    }

    // Participants are inserted only when the conversation insert succeeded.
    open fun saveUser(user: UserWithPhones): Long {
        return if (user.userEntity != null && user.phonesEmails != null) {
            val id = insertConversation(user.userEntity!!)
            // When the insert gives -1, that -1 is still returned, so callers cannot tell it apart
            // from the null-input result.
            if (id != -1L)
                insertParticipants(user.phonesEmails!!)
            id
        } else -1L
    }

    abstract fun deleteParticipants(memberships: List<Participant2>)

    /**
     * Returns updateConversation's changed-row count, or -1 when either part is null. After the
     * update, the participant list goes to deleteParticipants.
     */
    open fun saveFullUser(fullUser: UserWithPhones): Int {
        return if (fullUser.userEntity != null && fullUser.phonesEmails != null) {
            val changes = updateConversation(fullUser.userEntity!!)
            deleteParticipants(fullUser.phonesEmails!!)
            changes
        } else -1
    }

    abstract fun updateConversation(peer: Conversation): Int

    abstract fun getConversationsByPeer(lang: String): List<UserWithPhones>

    abstract fun getConversationDetail(lang: String): UserWithPhones

    /**
     * The nullable Int lets this count come back with no value.
     */
    abstract fun findParticipantCount(lang: String): Int?

    abstract fun deleteByPeerUser(tag: String, lang: String): Int

    abstract fun updateByPeerUser(tag: String, lang: String, status: Boolean): Int

}
