/*
 * Drives MainActivity under Robolectric and, where needed, runs the service intent it produces. It
 * covers the defaults on first launch and the saved room and extras sent by Start. It also covers
 * the master flow: room list, confirmation dialog, toast, WhatsApp intent, and the service's
 * MATIKAN notification.
 */
package com.example.airman_operator

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(roomId: String, master: Boolean): Pair<MainActivity, Intent> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_room_id).setText(roomId)
        activity.findViewById<CheckBox>(R.id.cb_master).isChecked = master
        activity.findViewById<Button>(R.id.btn_start).performClick()
        // nextStartedService pops the intent the Start button sent, so each call of start sees
        // only its own.
        return activity to shadowOf(activity.application).nextStartedService
    }

    @Test
    fun startScreenShowsRegisteredRoomAndMutedByDefault() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Airman-1", activity.findViewById<EditText>(R.id.et_room_id).text.toString())
        assertTrue(activity.findViewById<CheckBox>(R.id.cb_mute).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.cb_master).isChecked)
    }

    @Test
    fun startWatchesTheTypedRoom() {
        val (_, intent) = start("Airman-2", master = false)
        assertEquals("Airman-2", app.getSharedPreferences("AirmanPrefs", 0).getString("registered_room_id", null))
        assertEquals("Airman-2", intent.getStringExtra("room_id"))
        assertFalse(intent.getBooleanExtra("is_master", true))

        // A room never written to has no pumpState, which shows as OFF. A crew member gets only
        // the EXIT action.
        runService(intent)
        assertEquals("AIRMAN 2", notification().title)
        assertEquals("POMPA: OFF", notification().text)
        assertEquals(listOf("EXIT"), notification().actions.map { it.title.toString() })
    }

    @Test
    fun masterKillsARoomFromTheList() {
        // The existing killTriggered is the baseline, so only the value the kill writes makes the
        // service report MATIKAN.
        room("Gudang-7").update(mapOf("pumpState" to "ON", "power" to 60L, "killTriggered" to "2026-01-01T00:00:00.000Z"))
        val (activity, intent) = start("Gudang-7", master = true)
        // The service runs before the click so its listener has already seen that baseline.
        runService(intent)

        // The rows exist because runService idled the main looper, which also ran the room list's
        // success callback.
        val row = activity.findViewById<LinearLayout>(R.id.layout_room_list).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
                .single { (it.getChildAt(0) as TextView).text == "GUDANG 7 - ON (60%)" }
        }
        (row.getChildAt(1) as Button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("Perintah MATIKAN terkirim!", ShadowToast.getTextOfLatestToast())
        val whatsApp = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsApp.`package`)
        // URLEncoder turns spaces into "+", so the room's display name appears as MATIKAN+GUDANG+7
        // in the link.
        assertTrue(whatsApp.dataString!!.contains("MATIKAN+GUDANG+7"))
        assertEquals("POMPA: MATIKAN", notification().text)
    }
}
