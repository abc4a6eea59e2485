/*
 * Shows each incoming Firebase message that carries a title as a high-priority notification on the
 * reminders channel. The title and body come from the notification payload first and from the data
 * payload second. Tapping the notification opens the app's launch activity, with the message's url
 * and kind data added as extras. The channel is created on first use.
 */
package com.calvilio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RivoFcmService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "reminders"
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // A message with no title in either payload is dropped before anything is shown; the body
        // is optional.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body  = msg.notification?.body  ?: msg.data["body"]

        ensureChannel()

        // FLAG_ACTIVITY_SINGLE_TOP makes a launch activity already at the top receive the intent
        // through onNewIntent. url and kind are added as extras only when present in the data.
        val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            msg.data["url"]?.let  { putExtra("rivo_url", it)  }
            msg.data["kind"]?.let { putExtra("rivo_kind", it) }
        }
        // A message id gives a repeatable id, so a redelivered message replaces its earlier
        // notification; without one, the current time in milliseconds, cut to an Int, is used.
        val notificationId = msg.messageId?.hashCode() ?: System.currentTimeMillis().toInt()
        // The notification id is the request code, so each notification keeps its own extras.
        // FLAG_IMMUTABLE is required on Android 12 and later. Without a launch intent the
        // notification is shown with no tap action.
        val pending = intent?.let {
            PendingIntent.getActivity(
                this, notificationId, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .apply { if (body != null) setContentText(body) }
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .build()

        getSystemService(NotificationManager::class.java)
            .notify(notificationId, notification)
    }

    private fun ensureChannel() {
        // Channels exist only from Android 8.0. Later calls find the existing channel and create
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
