/*
 * Holds a jid, an affiliation and a name, each an empty string by default.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users

data class AffectedUser(
    var jid          : String = "",
    var affiliation  : String = "",
    var name         : String = ""
)
