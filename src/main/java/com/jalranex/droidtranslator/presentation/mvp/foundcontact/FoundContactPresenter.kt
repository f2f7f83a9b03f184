/*
 * Drives the found-contact screen for a user that may be null. showContact shows the user or
 * reports an invalid one, and addContact adds the user through ExternalUserModel, opening the chat
 * on success or showing an error on failure.
 */
package com.jalranex.droidtranslator.presentation.mvp.foundcontact

import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import io.reactivex.functions.Action

class FoundContactPresenter(
        private val view: FoundContactView,
        private val user: User?
) : BasePresenter2() {

    private val model by lazy { ExternalUserModel() }

    fun addContact() {
        // With no user there is nothing to add, so no progress is shown and no request is made.
        val currentUser = user ?: return
        view.showProgress()
        // Both outcomes hide the progress started above; on success the chat opens with the user's
        // account and userId.
        val disposable = model.addExternalUser2(currentUser).subscribe(object : Action {
                    override fun run() {
                        view.hideProgress()
                        view.openChat(currentUser.account, currentUser.userId)
                    }
                }, this::onAddContactError)
        // The subscription is handed to the base presenter rather than kept here.
        bindDisposable(disposable)
    }

    private fun onAddContactError(e: Throwable) {
        view.hideProgress()
        view.showAddError()
    }

    fun showContact() {
        if (user != null) {
            view.showUser(user)
        } else {
            view.showInvalidUser()
        }
    }
}
