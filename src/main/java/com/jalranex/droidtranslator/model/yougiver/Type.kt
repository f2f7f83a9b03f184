/*
 * Maps the string forms of group-push kinds to enum constants.
 */
package com.jalranex.droidtranslator.model.yougiver

enum class Type(val type: String) {
    MESSAGE("message"),
    FILE("file"),
    LOCATION("location"),
    SHARE_CONTACT("share_contact"),
    STICKER("sticker"),
    PRESENCE("groupchat_presence");

    companion object {
        /**
         * Exact, case-sensitive match on each constant's string, so "file" gives FILE; any other
         * value, empty included, throws IllegalArgumentException.
         */
        fun getType(value: String) = when (value) {
            PRESENCE.type -> PRESENCE
            FILE.type -> FILE
            MESSAGE.type -> MESSAGE
            LOCATION.type -> LOCATION
            STICKER.type -> STICKER
            SHARE_CONTACT.type -> SHARE_CONTACT
            else -> throw IllegalArgumentException()
        }
    }
}
