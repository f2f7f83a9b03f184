package com.jalranex.droidtranslator.data.datasource.local.entity2

/**
 * Row of the MESSAGES table. The Kotlin names are the ones the mappers use; the Room DAOs reach
 * the same fields through the column-named accessors below (packet_id is `peerId`, peer_id is
 * `body`).
 */
class Message2 {
    @get:JvmName("getPacketId") @set:JvmName("setPacketId")
    var peerId: String = ""
    var id: String = ""
    @get:JvmName("getPeerId") @set:JvmName("setPeerId")
    var body: String = ""
    var status: Int = 1
    var sender: String = ""
    var recipient: String = ""
    var mimeType: String = ""
    var isRead: Boolean = false
    var extra: String = ""
    var payload: ByteArray? = null
    /**
     * The timestamp is taken when the object is created, not when it is stored.
     */
    var timestamp: Long = System.currentTimeMillis()
    /**
     * The retry count defaults to -1, and status defaults to 1.
     */
    var retryCount: Int = -1
    var isStarred: Boolean = false

    var isOut: Boolean get() = isRead; set(value) { isRead = value }
    var type: Int get() = status; set(value) { status = value }
    var content: ByteArray? get() = payload; set(value) { payload = value }
    var senderId: String get() = sender; set(value) { sender = value }
    var receiverId: String get() = recipient; set(value) { recipient = value }
    var origTxt: String get() = mimeType; set(value) { mimeType = value }
    var originalText: String get() = mimeType; set(value) { mimeType = value }
    var transTxt: String get() = extra; set(value) { extra = value }
    var translatedText: String get() = extra; set(value) { extra = value }
    var date: Long get() = timestamp; set(value) { timestamp = value }
    var isDisplayed: Boolean get() = isStarred; set(value) { isStarred = value }
    var state: Int get() = retryCount; set(value) { retryCount = value }
}
