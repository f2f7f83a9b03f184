/*
 * Declares storage for Translation and PeerMember rows, along with key/value reads and writes,
 * counts and per-pair updates. Every member is abstract, so this class holds no logic of its own.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao

import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithContacts

abstract class TranslationDao {



    abstract fun insertTranslation(translation: Translation): Long



    abstract fun insertMember(member: PeerMember): Long

    abstract fun getAllKeys(): List<String>

    abstract fun deleteByPeer(lang: String)

    abstract fun deleteByPair(lang: String, packetId: String)


    abstract fun countAll(): Int

    abstract fun countByPeer(lang: String): Int

    abstract fun countByPair(lang: String, packetId: String): Int

    abstract fun findDetail(lang: String): UserWithContacts

    abstract fun updateByPair(lang: String, packetId: String): Int

    abstract fun getValue(key: String): String

    abstract fun getFirst(lang: String): String

    abstract fun getLast(lang: String): String

    abstract fun exists(lang: String): Boolean

    /**
     * Takes the value before the key, the reverse of getValue's single key argument, so callers
     * must pass arguments in exactly this order.
     */
    abstract fun putValue(values: String, key: String)

    abstract fun updateScore(peerId: String, word: String, score: Int): Int

    abstract fun markAsRead(peerId: String): Int
}
