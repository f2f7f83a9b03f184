/*
 * Loads a user's details as soon as the presenter is constructed and hands them to the view, then
 * loads the members only after that user has arrived. Both queries run on DbExecutor and update
 * the view on the main thread, and each subscription is registered with addDisposable.
 * postClearUser only posts an event on the default EventBus.
 */
package com.jalranex.droidtranslator.presentation.mvp.userinfo

import com.jalranex.droidtranslator.chat.UserLookup
import com.jalranex.droidtranslator.executors.DbExecutor
import com.jalranex.droidtranslator.model.events.contacts.ClearUserRequest
import com.jalranex.droidtranslator.presentation.mvp.DisposablePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class UserInfoPresenter(
    private val accountId: String,
    private val userId: String,
    private val view: UserInfoView
) : DisposablePresenter() {

    /**
     * One lookup object bound to userId serves both the user query and the members query.
     */
    private val interactor = UserLookup(userId)

    /**
     * Runs during construction, so the view passed in must already accept showUser calls.
     */
    init {
        val d = interactor.loadUser()
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { user ->
                view.showUser(user)
                loadMembers()
            }
        addDisposable(d)
    }

    /**
     * Posts a ClearUserRequest carrying both ids; the presenter changes nothing itself and does
     * not wait for any handler.
     */
    fun postClearUser() {
        EventBus.getDefault().post(ClearUserRequest(accountId, userId))
    }

    private fun loadMembers() {
        val d = interactor.loadMembers()
            .subscribeOn(Schedulers.from(DbExecutor))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { members -> view.showMembers(members) }
        addDisposable(d)
    }
}
