/*
 * Runs as a foreground service that repeatedly checks whether the backend can be reached and shows
 * the result in a low-priority notification. Each start command posts a "Checking ports..."
 * notice, clears any round already waiting on the main handler, and queues a check on a single
 * background thread. The check takes the XMPP connection manager's reachability flag and makes its
 * own TCP probe. It rewrites the notification with coloured open/close labels and schedules the
 * next round ten seconds later on the main looper. Tapping the notification or its Refresh action
 * sends a new start command, which restarts the cycle.
 */
package com.jalranex.droidtranslator.services

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.xmpp.ConfigurationHelper
import com.jalranex.droidtranslator.xmpp.ConnectionManager_
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

class PortCheckerService : Service() {

    /**
     * A single thread runs checks one after another, so two probes never overlap.
     */
    private val checkExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startForegroundNotification() {
        startForeground(NOTIFICATION_ID, buildNotification(this, SpannableStringBuilder("Checking ports...")))
        // Drops a round already waiting on the handler, so a manual restart does not leave the old
        // timer to fire as well.
        mainHandler.removeCallbacksAndMessages(null)
        checkExecutor.execute { checkPorts() }
    }

    private fun checkPorts() {
        val connectionManager = ConnectionManager_.getInstance_(this)
        // The value labelled port 80 comes from the connection manager's flag, not from a socket
        // probe here.
        val port80 = connectionManager.isServerReachable
        // Probes the host and port returned by ConfigurationHelper for these arguments, with a
        // one-second connect timeout.
        val port443 = isPortOpen(ConfigurationHelper.backendHost("server01.example"), ConfigurationHelper.backendPort(443, 0),1000)

        showPortStatus(port80, port443)

        // Calling startForegroundNotification from the main thread shows the checking notice again
        // and queues the next check.
        mainHandler.postDelayed({ startForegroundNotification() }, 10000)
    }

    /**
     * Returns true only if connect completes within timeout milliseconds; refusal, timeout or an
     * unresolvable host all land in a catch and give false.
     */
    private fun isPortOpen(host: String, port: Int, timeout: Int): Boolean {
        return try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), timeout)
            socket.close()
            true
        } catch (e: ConnectException) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun buildNotification(context: Context, text: SpannableStringBuilder): Notification {
        // On API 26+ a notification needs its channel registered first; registering an existing id
        // again does not create a duplicate, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel2()
        val pendingIntent = createPendingIntent()

        // also, not apply: InboxStyle has a member apply() that would shadow the scope function.
        val notificationBuilder = NotificationCompat.InboxStyle().also {
            it.setBigContentTitle("Ports availability:")
            it.setSummaryText(text)
            it.addLine(text)
        }

        // The channel id must match the one createNotificationChannel2 registers.
        return NotificationCompat.Builder(context, "portchecker").let {
            it.setStyle(notificationBuilder).setSmallIcon(R.drawable.drotr_logo_icon)
                .setContentIntent(pendingIntent).addAction(R.drawable.refresh,"Refresh",createPendingIntent())
                .setPriority(NotificationCompat.PRIORITY_LOW).setSound(null as Uri?).setVibrate(longArrayOf(0)).build()
        }
    }

    private fun showPortStatus(port80: Boolean, port443: Boolean) {

        // Example: port80 false gives "80 port: close", length 14, and the colour span runs from 9
        // to 14, covering "close".
        val text = SpannableStringBuilder("80 port: ${if (port80) "open" else "close"}")
        val length = text.length
        text.setSpan(ForegroundColorSpan(if (port80) Color.GREEN else Color.RED), 9, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // With both ports closed the text grows to 32 characters, and the second span covers 27 to
        // 32, the word "close".
        text.append(" | 443 port: ${if (port443) "open" else "close"}")
        // 13 is the length of " | 443 port: "
        text.setSpan(ForegroundColorSpan(if (port443) Color.GREEN else Color.RED), length + 13, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Notifying under the same id replaces the foreground notification in place.
        val notification = buildNotification(this, text)

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }

    /**
     * Builds a low-importance channel with no sound or vibration and private lockscreen
     * visibility.
     */
    @TargetApi(26)
    private fun createNotificationChannel2(): String {
        val notificationChannelId = "portchecker"
        val channelName = "PortCheckerService"
        val channel = NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.enableVibration(false)
        channel.vibrationPattern = longArrayOf(0)
        channel.setSound(null,null)

        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return notificationChannelId
    }

    private fun createPendingIntent(): PendingIntent {
        val snoozeIntent = Intent(this, PortCheckerService::class.java)
        // Flags 0 with the same request code and intent return the existing PendingIntent, and
        // firing it sends this service a new start command.
        return PendingIntent.getService(this, NOTIFICATION_ID, snoozeIntent, 0)
    }

    companion object {
        /**
         * One id serves startForeground and every later notify, so each update replaces a single
         * notification.
         */
        private const val NOTIFICATION_ID = 80_443
    }

}
