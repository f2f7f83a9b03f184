/*
 * Mutable record of a conversation in which the column-named accessors keep no storage of their
 * own and read or write one of the fields above, so the two names always agree. Five Boolean
 * settings default to true; the rest default to empty, zero, false or null.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity2

class Conversation {
    var peerId: String = ""
    var name: String = ""
    var description: String = ""
    var lastMessage: String = ""
    var lastSender: String = ""
    var unreadCount: Int = 0
    var isPinned: Boolean = false
    var isMuted: Boolean = false
    var updatedAt: Long = 0L
    var lastSeen: Long? = null
    var draft: String = ""
    var avatar: ByteArray? = null
    var color: String = ""
    var icon: String = ""
    var theme: String = ""
    var isNotifyEnabled: Boolean = true
    var isSoundEnabled: Boolean = true
    var isVibrateEnabled: Boolean = true
    var isPreviewEnabled: Boolean = true
    var isVisible: Boolean = true

    // Column-named accessors of the USERS row, used by the Room DAOs.
    var userId: String get() = name; set(value) { name = value }
    var fullName: String get() = description; set(value) { description = value }
    /**
     * primaryLanguage shares storage with peerId, so writing a value through this accessor
     * replaces the conversation's peerId.
     */
    var primaryLanguage: String get() = peerId; set(value) { peerId = value }
    var birthday: Long? get() = lastSeen; set(value) { lastSeen = value }
    var content: ByteArray? get() = avatar; set(value) { avatar = value }
    /**
     * avatarLastUpdateTime is a non-null Long over updatedAt, which starts at 0. By contrast,
     * birthday above is nullable because lastSeen defaults to null.
     */
    var avatarLastUpdateTime: Long get() = updatedAt; set(value) { updatedAt = value }
    var gender: String get() = lastMessage; set(value) { lastMessage = value }
    var status: String get() = lastSender; set(value) { lastSender = value }
    var accountId: String get() = draft; set(value) { draft = value }
    /**
     * state is an Int alias of unreadCount, so setting state to 2 makes unreadCount read back as
     * 2.
     */
    var state: Int get() = unreadCount; set(value) { unreadCount = value }
    var country: String get() = color; set(value) { color = value }
    var about: String get() = icon; set(value) { icon = value }
    var os: String get() = theme; set(value) { theme = value }
    var isTranslationEnabled: Boolean get() = isNotifyEnabled; set(value) { isNotifyEnabled = value }
    var isCallTranslationEnabled: Boolean get() = isSoundEnabled; set(value) { isSoundEnabled = value }
    var isNotificationsEnabled: Boolean get() = isVibrateEnabled; set(value) { isVibrateEnabled = value }
    var isFilesEnabled: Boolean get() = isPreviewEnabled; set(value) { isPreviewEnabled = value }
    var isCallsEnabled: Boolean get() = isVisible; set(value) { isVisible = value }
    var isService: Boolean get() = isMuted; set(value) { isMuted = value }
    var isOwner: Boolean get() = isPinned; set(value) { isPinned = value }
}
