package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation
import com.jalranex.droidtranslator.data.datasource.local.tables.Message
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember

class UserDetails {
    var user: Conversation? = null

    var contacts: List<PeerMember>? = null


    /**
     * version starts at 0 while the other fields start as null. It can still be set to null.
     */
    var version: Int? = 0



    var nickname: String? = null

    var avatarUrl: String? = null

    var muted: Boolean? = null

    var status: String? = null

    /**
     * The nullable Booleans have three states, where null means the value was never set.
     */
    var callTranslationEnabled: Boolean? = null

    var settings: Message? = null
}
