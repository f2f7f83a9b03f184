/*
 * Screen callbacks that FoundContactPresenter uses to show the user, progress, errors and the
 * opened chat.
 */
package com.jalranex.droidtranslator.presentation.mvp.foundcontact

import com.jalranex.droidtranslator.model.User

interface FoundContactView {

    fun showUser(user: User)
    fun openChat(account: String, opponentJid: String)
    fun showProgress()
    fun hideProgress()
    fun showAddError()
    fun showInvalidUser()
}
