/*
 * A runnable example rather than a check. It starts the loopback kill server and points the app at
 * it. It then presses Start for the room in the "room" system property (default Airman-2), runs
 * the service, and prints the notification's title and text.
 */
package com.example.airman_operator

import android.widget.Button
import android.widget.EditText
import com.example.airman_server.AirmanServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts the app under Robolectric, its host here: mvn -q test -Dtest=StartExample [-Droom=Airman-2]
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        MainActivity.activeServerUrl = AirmanServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_room_id).setText(System.getProperty("room") ?: "Airman-2")
        activity.findViewById<Button>(R.id.btn_start).performClick()
        runService(shadowOf(activity.application).nextStartedService)
        println("Notifikasi: ${notification().title} | ${notification().text}")
    }
}
