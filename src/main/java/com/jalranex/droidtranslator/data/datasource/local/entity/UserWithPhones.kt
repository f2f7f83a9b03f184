/*
 * Pairs a Conversation row with its Participant2 list, which can be set through the constructor or
 * by assigning the fields after creation.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2

class UserWithPhones {
    var userEntity: Conversation? = null

    var phonesEmails: List<Participant2>? = null

    /**
     * Leaves both fields null so the holder can be filled in after it is created.
     */
    constructor() {}

    constructor(userEntity: Conversation, phonesEmails: List<Participant2>) {
        this.userEntity = userEntity
        this.phonesEmails = phonesEmails
    }

    // Name the Room DAO sets the user row by.
    var user: Conversation? get() = userEntity; set(value) { userEntity = value }
}
