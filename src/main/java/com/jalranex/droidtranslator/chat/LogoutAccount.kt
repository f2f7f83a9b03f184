/*
 * Wraps ConnectionManager.logout in a UseCase, so subscribing runs the logout on the executor
 * thread and delivers its Unit result, or any exception as onError, on the post-execution
 * scheduler.
 */
package com.jalranex.droidtranslator.chat

import com.jalranex.droidtranslator.executors.SchedulerProvider
import com.jalranex.droidtranslator.executors.TaskExecutor
import com.jalranex.droidtranslator.xmpp.ConnectionManager
import io.reactivex.Observable

class LogoutAccount(private val connectionManager: ConnectionManager,
                    threadExecutor: TaskExecutor,
                    postExecutionThread: SchedulerProvider)
    : UseCase<Unit>(threadExecutor, postExecutionThread) {


    override fun createObservable(): Observable<Unit> {
        return Observable.fromCallable {
            connectionManager.logout()
        }
    }
}
