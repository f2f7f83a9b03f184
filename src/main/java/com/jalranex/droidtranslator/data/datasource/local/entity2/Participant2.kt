package com.jalranex.droidtranslator.data.datasource.local.entity2

class Participant2 {
    /**
     * Every field defaults to 0 or an empty string, so none is null.
     */
    var priority: Int = 0
    var name: String = ""
    var status: String = ""
    var avatarUrl: String = ""
    var email: String = ""
}
