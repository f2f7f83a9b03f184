/*
 * Mutable holder that a Room query fills with a Translation row, its PeerMember list, a Message2
 * and user columns. Each alias property near the end reads and writes the same field as an earlier
 * property, so setting either name changes both. From Java, avatarUrl is reached through
 * getStatus/setStatus and status through getCountry/setCountry.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation

class UserDetails {
    var user: Translation? = null

    var contacts: List<PeerMember>? = null


    /**
     * Starts at 0 rather than null, so a holder that is never filled reports version 0.
     */
    var version: Int? = 0



    var nickname: String? = null

    @get:JvmName("getStatus") @set:JvmName("setStatus")
    var avatarUrl: String? = null

    var muted: Boolean? = null

    @get:JvmName("getCountry") @set:JvmName("setCountry")
    var status: String? = null

    var callTranslationEnabled: Boolean? = null

    var settings: Message2? = null

    // Names the Room DAO fills the row in by (the users.status column is avatarUrl, country is status).
    var chatRoom: Translation? get() = user; set(value) { user = value }
    var members: List<PeerMember>? get() = contacts; set(value) { contacts = value }
    var message: Message2? get() = settings; set(value) { settings = value }
    var fullState: Int? get() = version; set(value) { version = value }
    var primaryLanguage: String? get() = nickname; set(value) { nickname = value }
    var isService: Boolean? get() = muted; set(value) { muted = value }
    var translationEnabled: Boolean? get() = callTranslationEnabled; set(value) { callTranslationEnabled = value }
}
