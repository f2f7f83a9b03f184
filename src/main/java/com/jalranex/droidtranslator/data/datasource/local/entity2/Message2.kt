package com.jalranex.droidtranslator.data.datasource.local.entity2

class Message2 {
    var peerId: String = ""
    var id: String = ""
    var body: String = ""
    var status: Int = 1
    var sender: String = ""
    var recipient: String = ""
    var mimeType: String = ""
    var read_state: Boolean = false
    var extra: Boolean = false
    var replySource: ByteArray? = null
    /**
     * The timestamp is taken when the object is created, not when it is stored.
     */
    var timestamp: Long = System.currentTimeMillis()
    /**
     * The retry count defaults to -1, and status defaults to 1.
     */
    var retryCount: Int = -1
}
