/*
 * Mutable record with five fields and alias accessors that read and write those same fields. id is
 * backed by priority, which starts at 0, so both always hold the same number.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity2

class Participant2 {
    var priority: Int = 0
    var name: String = ""
    var status: String = ""
    var avatarUrl: String = ""
    var email: String = ""

    // Column-named accessors of the PHONES_EMAILS row, used by the Room DAOs.
    var id: Int get() = priority; set(value) { priority = value }
    var userId: String get() = name; set(value) { name = value }
    var value: String get() = avatarUrl; set(value) { avatarUrl = value }
    var valueType: String get() = status; set(value) { status = value }
    var type: String get() = email; set(value) { email = value }
}
