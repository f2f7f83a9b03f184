/*
 * Mutable record of nine fields, eight strings defaulting to empty and one Int. A second set of
 * names aliases them one to one, so either name reaches the same storage.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity2

class Translation {
    var original: String = ""
    var translated: String = ""
    var sourceLanguage: String = ""
    var targetLanguage: String = ""
    var transcription: String = ""
    var romanization: String = ""
    var notes: String = ""
    var example: String = ""
    var position: Int = 0

    // Column-named accessors of the CHAT_ROOMS row, used by the Room DAOs.
    var peerId: String get() = original; set(value) { original = value }
    var type: String get() = translated; set(value) { translated = value }
    var ownerId: String get() = sourceLanguage; set(value) { sourceLanguage = value }
    var title: String get() = targetLanguage; set(value) { targetLanguage = value }
    var desc: String get() = transcription; set(value) { transcription = value }
    var draft: String get() = romanization; set(value) { romanization = value }
    var accountId: String get() = notes; set(value) { notes = value }
    var lastMsgId: String get() = example; set(value) { example = value }
    /**
     * unreadCount is backed by position, the only Int field, so both start at 0 and change
     * together.
     */
    var unreadCount: Int get() = position; set(value) { position = value }
}
