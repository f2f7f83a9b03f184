package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.tables.Participant
import com.jalranex.droidtranslator.data.datasource.local.tables.UserEntity

class UserWithPhones {
    var userEntity: UserEntity? = null

    var phonesEmails: List<Participant>? = null

    /**
     * The no-argument constructor leaves both fields null. The second constructor requires
     * non-null values.
     */
    constructor() {}

    constructor(userEntity: UserEntity, phonesEmails: List<Participant>) {
        this.userEntity = userEntity
        this.phonesEmails = phonesEmails
    }
}
