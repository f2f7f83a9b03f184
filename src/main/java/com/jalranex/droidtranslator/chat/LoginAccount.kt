/*
 * Logs the given account into the chat server on a worker thread and reports the outcome as one
 * OnLogin value rather than as an error signal. createObservable checks the network, then connects
 * and logs in through ConnectionManager. When syncOnLogin is set, it also stores the login state
 * in AppPreferences, refreshes the saved current user through syncAccount and may post a
 * contact-sync event. Failed checks and exceptions thrown while connecting become an OnLogin whose
 * first argument is true, carrying a message for the caller.
 */
package com.jalranex.droidtranslator.chat

import android.content.Context
import android.util.Log
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.AppContextProvider
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.executors.SchedulerProvider
import com.jalranex.droidtranslator.executors.TaskExecutor
import com.jalranex.droidtranslator.model.events.account.OnLogin
import com.jalranex.droidtranslator.model.events.contacts.UpdateUsersRequest
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.NetworkUtils
import com.jalranex.droidtranslator.xmpp.ConnectionManager
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus

class LoginAccount(
        val accountLogin: String,
        private val syncOnLogin: Boolean,
        private val contactSyncNeeded: Boolean,
        private val connectionManager: ConnectionManager,
        threadExecutor: TaskExecutor,
        postExecutionThread: SchedulerProvider)
    : UseCase<OnLogin>(threadExecutor, postExecutionThread) {

    override fun createObservable(): Observable<OnLogin> {
        // fromCallable defers the whole block until subscription, so the network and login calls
        // run on the executor thread chosen by UseCase, and the final expression, response, is the
        // single emitted value.
        return Observable.fromCallable {
            val cxt: Context = AppContextProvider.appContext
            var response: OnLogin
            if (NetworkUtils.isNetworkAvailable()) {
                try {
                    // Connecting is attempted only when the manager reports neither an active
                    // login nor a reachable server; otherwise the result is an error with an empty
                    // message and connect is never called.
                    if (!connectionManager.isLoggedIn() && !connectionManager.isServerReachable()) {
                        val token = AppPreferences.getAccessToken(cxt)
                        connectionManager.connect()
                        connectionManager.login(accountLogin, token)
                        // Success is judged by reading isLoggedIn again after login; if it is
                        // still false, the result reuses the no-network string resource.
                        if (connectionManager.isLoggedIn()) {
                            if (syncOnLogin) {
                                try {
                                    // Preferences are written before syncAccount, so if the sync
                                    // throws, the logged-in flag and current user remain set while
                                    // the result reports an error.
                                    AppPreferences.setLoggedIn(cxt, true)
                                    AppPreferences.setCurrentUser(cxt, accountLogin)
                                    syncAccount()
                                    response = OnLogin(false, null)
                                    if (contactSyncNeeded) {
                                        Log.e("DrotrService", "need sync contacts")
                                        EventBus.getDefault().post(UpdateUsersRequest(accountLogin))
                                    }
                                } catch (err: Exception) {
                                    err.printStackTrace()
                                    // A null message becomes empty. Only messages containing the
                                    // service-unavailable text keep that text; for example, a sync
                                    // failure with message "timeout" yields OnLogin(true, "").
                                    var err_message: String = err.message ?: ""
                                    if (err_message.contains("XMPPError: service-unavailable - cancel")) {
                                        err_message = "XMPPError: service-unavailable - cancel"
                                        response = OnLogin(true, err_message)
                                    } else {
                                        err_message = ""
                                        response = OnLogin(true, err_message)
                                    }
                                }
                            } else {
                                response = OnLogin(false, null)
                            }
                        } else {
                            response = OnLogin(true, cxt.resources.getString(R.string.error_no_network_message))
                        }
                    } else {
                        response = OnLogin(true, "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val errorMessage: String?
                    errorMessage = if (NetworkUtils.isNetworkAvailable()) e.message else cxt.resources.getString(R.string.error_no_network_message)
                    response = OnLogin(true, errorMessage)
                }
            } else {
                response = OnLogin(true, cxt.resources.getString(R.string.error_no_network_message))
            }


            response
        }
    }

    /**
     * A null fetch is skipped without saving, and exceptions propagate to the inner catch in
     * createObservable.
     */
    private fun syncAccount() {
        Log.d("SearchUser", "syncAccount")
        val user = UserRepository.fetchCurrentUser()
        if (user != null) {
            UserRepository.saveCurrentUser(user)
        }
    }


}
