/*
 * Receives a search outcome: the found user, or a not-found notice.
 */
package com.jalranex.droidtranslator.presentation.mvp.addcontact

import com.jalranex.droidtranslator.model.User

interface AddContactView {
    fun showUser(user: User)
    fun onUserNotFound()
}
