/*
 * Sends a filter to the model and passes the outcome on to the view.
 */
package com.jalranex.droidtranslator.presentation.mvp.addcontact

import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2

class AddContactPresenter(private val view: AddContactView)
    : BasePresenter2() {

    private val model: AddContactModel by lazy {
        AddContactModel()
    }

    fun findUser(filter: String) {
        // Any error, including an empty result, ends in onUserNotFound.
        val disposable = model.findUser(filter)
                .subscribe({ user -> view.showUser(user) },
                        { view.onUserNotFound() })
        addDisposable(disposable)
    }
}
