/*
 * Wraps the request that adds a user to the contact list in a Completable that runs on the io
 * scheduler and completes on the Android main thread, so callers can update views in their
 * callbacks.
 */
package com.jalranex.droidtranslator.presentation.mvp.foundcontact

import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import com.jalranex.droidtranslator.xmpp.UsersManager_
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A model to add user to contact list.
 */
class ExternalUserModel : BasePresenter() {

    /**
     * Resolved on first use, so the manager is looked up only when a user is first added.
     */
    private val usersManager by lazy { UsersManager_.getInstance_(context) }

    fun addExternalUser2(user: User): Completable {
        // The add runs only when the Completable is subscribed; an exception it throws becomes the
        // error signal.
        return Completable.fromCallable {
            usersManager.addExternalUser(user)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
