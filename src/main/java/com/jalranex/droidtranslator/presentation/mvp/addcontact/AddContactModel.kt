/*
 * Runs a user search on the io scheduler.
 */
package com.jalranex.droidtranslator.presentation.mvp.addcontact

import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AddContactModel: BasePresenter() {
    fun findUser(filter: String): Observable<User> {
        // FirstUser keeps only the first match and turns an empty result into an error, and the
        // result is observed on the main thread.
        return UserRepository.searchUsers(filter)
                .map(FirstUser)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
