/*
 * Receives Firebase Cloud Messaging pushes and acts only when the app preferences report a
 * logged-in user. In that case it logs whether the XMPP connection manager sees the server as
 * reachable. It then hands the message's data map to a fresh parser from the push executor, so
 * parsing runs as a queued task rather than inside this callback.
 */
package com.jalranex.droidtranslator.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalranex.droidtranslator.push.PushExecutor
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.xmpp.ConnectionManager_
import java.util.Properties

class FirebaseInstanceMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Copying the data map into Properties makes it print as {key=value, ...}; a null message
        // logs as null.
        Log.e(TAG, "onMessageReceived() called with: remoteMessage = [" + remoteMessage?.data?.let { Properties().apply { putAll(it) } } + "]")
        // Pushes that arrive while logged out are logged above and otherwise dropped.
        if (applicationContext != null && AppPreferences.isLoggedIn(applicationContext)) {
            val connectionManager = ConnectionManager_.getInstance_(this)
            Log.e(TAG, "XMPPConnection is logged in: " + connectionManager.isServerReachable)

            PushExecutor.executor.execute(Runnable {
                PushExecutor.newParser().handlePush(this, remoteMessage!!.data)
            })
        }
    }





}
