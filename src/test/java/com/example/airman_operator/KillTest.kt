/*
 * Tests the kill alarm of AirmanForegroundService. The overlay title turns to "<ROOM> MATIKAN
 * MESIN. CARI INFO!" only when killTriggered changes while the room is watched. It returns to the
 * plain state after five seconds. A value that exists before watching starts, or in a room
 * switched to, counts as the baseline rather than as a kill.
 */
package com.example.airman_operator

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Looper
import com.example.airman_server.AirmanServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KillTest {

    @Before
    fun setUp() {
        // The blink animation ends at its first frame, so that idling does not run the clock past the 5 s fall-back.
        ValueAnimator.setDurationScale(0f)
    }

    @Test
    fun killThroughTheServerTurnsTheRoomToMatikan() {
        // The old killTriggered value exists before the service starts, so only the server's new
        // timestamp can raise the alarm.
        room("Kilang-8").update(mapOf("pumpState" to "OFF", "killTriggered" to "2026-01-01T00:00:00.000Z"))
        val watcher = watch("Kilang-8")
        MainActivity.activeServerUrl = AirmanServer.start()

        watcher.withIntent(Intent(app, AirmanForegroundService::class.java).setAction(AirmanForegroundService.ACTION_KILL))
            .startCommand(0, 2)
        // The HTTP call and the server run off the main thread, so the test polls the main looper
        // until the title changes instead of idling once.
        awaitMain { watcher.get().overlayTitle.contains("MATIKAN") }

        assertEquals("KILANG 8 MATIKAN MESIN. CARI INFO!", watcher.get().overlayTitle)
        assertEquals("POMPA: MATIKAN", notification().text)
    }

    @Test
    fun onlyAChangeOfKillTriggeredCountsAndFallsBackAfterFiveSeconds() {
        room("Kilang-9").update(mapOf("pumpState" to "OFF"))
        val service = watch("Kilang-9").get()
        // Any new value, here "A", is enough; the format of killTriggered is not checked.
        room("Kilang-9").update(mapOf("killTriggered" to "A"))
        idle()
        assertEquals("KILANG 9 MATIKAN MESIN. CARI INFO!", service.overlayTitle)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("KILANG 9 OFF", service.overlayTitle)

        // A change to another field leaves killTriggered as it was and must not bring the alarm
        // back.
        room("Kilang-9").update(mapOf("power" to 50L))
        idle()
        assertEquals("KILANG 9 OFF", service.overlayTitle)
    }

    @Test
    fun movingToARoomWithAnotherKillValueRaisesNoAlarm() {
        room("Kilang-10").update(mapOf("killTriggered" to "A"))
        room("Kilang-11").update(mapOf("killTriggered" to "B"))
        val watcher = watch("Kilang-10")
        // Kilang-11's "B" differs from Kilang-10's "A". After the switch it must count as a fresh
        // baseline and leave the title at plain OFF.
        watcher.withIntent(Intent(app, AirmanForegroundService::class.java).putExtra("room_id", "Kilang-11"))
            .startCommand(0, 2)
        idle()
        assertEquals("KILANG 11 OFF", watcher.get().overlayTitle)
    }
}
