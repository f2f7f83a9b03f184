/*
 * Callbacks GroupChatPresenter uses to show contacts, loading state, errors, an empty selection
 * and a created chat.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts

import com.jalranex.droidtranslator.model.User

interface GroupChatView {
    fun showContacts(users: List<User>)
    fun showLoading()
    fun hideLoading()
    fun openChat(accoundId: String, roomId: String)
    fun showError()
    fun showNoUsers()
}
