/*
 * Receives Firebase Cloud Messaging events, but incoming messages are only logged and no
 * notification is shown. A private builder creates a high-importance channel and posts a
 * call-category notification. The notification's full-screen intent opens AlertActivity, passing
 * the same extras that AlertActivity reads. New tokens are only logged.
 */
package com.example.airman_operator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {

    /**
     * Only writes a log line; no notification is posted and AlertActivity is not started from
     * here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // DIMATIKAN: Notifikasi panggilan/emergency dering tidak akan muncul lagi!
        Log.d("FCMService", "Pesan FCM diterima tetapi tidak memicu notifikasi panggilan/darurat (dimatikan oleh konfigurasi).")
    }

    // Fungsi membangun & memicu notifikasi dering penuh layar seperti telepon masuk
    private fun showFullScreenNotification(
        roomId: String?,
        type: String?,
        title: String?,
        body: String?,
        power: String?
    ) {
        // Posts the alert through a PendingIntent, so AlertActivity can take over the screen even
        // when the app is in the background.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "airman_emergency_channel"

        // Buat Channel Notifikasi
        val channel = NotificationChannel(
            channelId,
            "Alarm Darurat Airman",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Sound is turned off on the channel so the notification does not ring on top of
            // AlertActivity's own vibration.
            description = "Saluran untuk notifikasi dering keras darurat pompa Airman."
            enableLights(true)
            enableVibration(true)
            // Suara null; dering/getaran dikendalikan oleh AlertActivity
            setSound(null, null)
        }
        // Creating a channel with an ID that already exists does not reset its importance or
        // sound, so edits to those settings reach only new installs.
        notificationManager.createNotificationChannel(channel)

        // Intent untuk membuka layar Alert Activity saat notifikasi ditarik layar penuh
        val alertIntent = Intent(this, AlertActivity::class.java).apply {
            putExtra("roomId", roomId)
            putExtra("type", type)
            putExtra("title", title)
            putExtra("body", body)
            putExtra("power", power)
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
            // existing AlertActivity in the task instead of stacking a new one above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras, so the latest alert's data wins.
        val alertPendingIntent = PendingIntent.getActivity(this, 0, alertIntent, pendingFlags)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(type == "MATIKAN_AIRMAN")
            .setContentIntent(alertPendingIntent)
            // FullScreenIntent membuat notifikasi ini langsung mengambil alih layar penuh
            .setFullScreenIntent(alertPendingIntent, true)
            .addAction(android.R.drawable.ic_menu_call, "BUKA OPERATOR", alertPendingIntent)

        // The fixed ID means each new alert replaces the previous notification rather than adding
        // another.
        notificationManager.notify(1002, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Log token baru
        Log.d("FCMService", "FCM Token Baru: $token")
    }
}
