package com.example.airman_operator

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Context get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs a start intent through the service as the system would, then lets its listeners answer.
fun runService(intent: Intent): AirmanForegroundService =
    Robolectric.buildService(AirmanForegroundService::class.java, intent).create().startCommand(0, 1).get().also { idle() }

fun room(id: String) = FirebaseFirestore.getInstance().collection("rooms").document(id)

fun notification(): Notification {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(manager).getNotification(AirmanForegroundService.NOTIFICATION_ID)
}

val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

// Idles the main thread until work from other threads (OkHttp, the server stand-in) has reached it.
fun awaitMain(done: () -> Boolean) {
    repeat(100) {
        idle()
        if (done()) return
        Thread.sleep(50)
    }
}

fun connectWifi() {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
}

val AirmanForegroundService.overlayTitle
    get() = floatingView!!.findViewById<TextView>(R.id.tv_floating_title).text.toString()
