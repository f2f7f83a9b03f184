/*
 * Only type is required; the other constructor strings default to empty, and the body fields start
 * null and stay outside data-class equality and copy.
 */
package com.jalranex.droidtranslator.model.yougiver

import com.jalranex.droidtranslator.retrofit_helper.models.users.AffectedUser

data class GroupPushInfo(
    val peerId: String = "",
    val roomName: String = "",
    val fromJid: String = "",
    val fromName: String = "",
    val type: Type
) {
    var message: String? = null
    var translatedMessage: String? = null
    var fileName: String? = null
    var address: String? = null
    var affectedUsers: List<AffectedUser>? = null
}
