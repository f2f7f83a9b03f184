package com.jalranex.droidtranslator.data.datasource.local.entity2

class Conversation {
    var peerId: String = ""
    var name: String = ""
    var description: String = ""
    var lastMessage: String = ""
    var lastSender: String = ""
    var unreadCount: Int = 0
    var pinned: Boolean = false
    var muted: Boolean = false
    var updatedAt: Long = 0L
    /**
     * lastSeen and avatar are the only nullable fields. The five notification and visibility flags
     * below default to true.
     */
    var lastSeen: Long? = null
    var draft: String = ""
    var avatar: ByteArray? = null
    var color: String = ""
    var icon: String = ""
    var theme: String = ""
    var notifyEnabled: Boolean = true
    var soundEnabled: Boolean = true
    var vibrateEnabled: Boolean = true
    var previewEnabled: Boolean = true
    var visible: Boolean = true
}
