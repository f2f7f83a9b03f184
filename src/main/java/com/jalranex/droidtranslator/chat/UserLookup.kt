/*
 * Builds deferred Observables that read users from the repositories only when subscribed; no
 * scheduler is applied here, so the caller picks the thread.
 */
package com.jalranex.droidtranslator.chat

import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.model.User
import io.reactivex.Observable

class UserLookup(private val userId: String) {

    fun loadUser(): Observable<User> =
            Observable.fromCallable {
                UserRepository.getUserById(userId)
            }

    fun loadMembers(): Observable<ArrayList<User>> = Observable.fromCallable {
        val users: ArrayList<User> = ArrayList()
        // The current user goes first, followed by the users that getRoomUsers returns for userId;
        // a null current user makes the !! throw, and the Observable then emits an error.
        users.add(UserRepository.getCurrentUser()!!)
        users.addAll(ChatRoomRepository.instance.getRoomUsers(userId))
        users
    }

}
