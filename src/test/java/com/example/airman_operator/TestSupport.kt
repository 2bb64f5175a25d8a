package com.example.airman_operator

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.MetadataChanges
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Runs a start intent through the service as the system would, then lets its listeners answer.
fun runService(intent: Intent): ServiceController<AirmanForegroundService> =
    Robolectric.buildService(AirmanForegroundService::class.java, intent).create().startCommand(0, 1).also { idle() }

// A service watching a room with its overlay, as MainActivity starts it.
fun watch(roomId: String, master: Boolean = false) = runService(
    Intent(app, AirmanForegroundService::class.java)
        .putExtra("room_id", roomId).putExtra("is_master", master).putExtra("show_overlay", true)
)

// Presses a notification action: its pending intent reaches the running service as a start command.
fun ServiceController<AirmanForegroundService>.press(title: String) {
    // single fails the test if no action, or more than one, has this title.
    notification().actions.single { it.title == title }.actionIntent.send()
    // send() only records the start intent. The service gets it here as start id 2, after the
    // first command's 1.
    withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    idle()
}

fun room(id: String) = FirebaseFirestore.getInstance().collection("rooms").document(id)

// A field of rooms/{id} as the Firestore stand-in holds it.
fun stored(roomId: String, field: String): Any? {
    var value: Any? = null
    // One idle delivers the snapshot to the listener before it is removed, so a missing document
    // or field reads as null.
    room(roomId).addSnapshotListener(MetadataChanges.INCLUDE) { doc, _ -> value = doc?.get(field) }.also { idle() }.remove()
    return value
}

fun notification(): Notification {
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return shadowOf(manager).getNotification(AirmanForegroundService.NOTIFICATION_ID)
}

val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

// Idles the main thread until work from other threads (OkHttp, the server stand-in) has reached it.
fun awaitMain(done: () -> Boolean) {
    // Polls up to 100 times with 50 ms sleeps, about 5 seconds. It returns without failing if done
    // never holds, so callers must assert afterwards.
    repeat(100) {
        idle()
        if (done()) return
        Thread.sleep(50)
    }
}

val AirmanForegroundService.overlayTitle
    get() = floatingView!!.findViewById<TextView>(R.id.tv_floating_title).text.toString()
