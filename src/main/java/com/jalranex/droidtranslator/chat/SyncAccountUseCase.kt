/*
 * Refreshes the locally stored current user on a worker thread and emits whether that save took
 * effect.
 */
package com.jalranex.droidtranslator.chat

import android.util.Log
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.executors.SchedulerProvider
import com.jalranex.droidtranslator.executors.TaskExecutor
import io.reactivex.Observable

class SyncAccountUseCase(
        threadExecutor: TaskExecutor,
        postExecutionThread: SchedulerProvider
) : UseCase<Boolean>(threadExecutor, postExecutionThread) {


    override fun createObservable(): Observable<Boolean> =
            Observable.fromCallable {
                syncAccount2()
            }


    private fun syncAccount2(): Boolean {
        Log.d("SearchUser", "syncAccount")
        val user = UserRepository.fetchCurrentUser()
        // True only when a user is fetched and saveCurrentUser returns something other than -1. A
        // null fetch yields false, and exceptions reach the subscriber's onError.
        return if (user != null) {
            UserRepository.saveCurrentUser(user) != -1L
        } else {
            false
        }
    }



}
