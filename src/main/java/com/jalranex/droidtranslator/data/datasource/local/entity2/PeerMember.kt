package com.jalranex.droidtranslator.data.datasource.local.entity2

class PeerMember {
    var peerId: String = ""
    var userId: String = ""
    var role: String = "member"
    var level: Int = 0
    // The CHATS_AND_USERS row id (_id), used by the Room DAOs.
    var id: Int get() = level; set(value) { level = value }

    constructor()

    /**
     * level is not set here and stays 0.
     */
    constructor(peerId: String, userId: String, role: String) {
        this.peerId = peerId
        this.userId = userId
        this.role = role
    }
}
