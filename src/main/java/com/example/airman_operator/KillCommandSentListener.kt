/*
 * Runs after a kill command for one room is sent: shows a toast, passes a WhatsApp warning naming
 * the room to the activity, then reloads the master's room list.
 */
package com.example.airman_operator

import android.widget.Toast

internal class KillCommandSentListener(private val activity: MainActivity, private val roomId: String) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(activity, "Perintah MATIKAN terkirim!", Toast.LENGTH_SHORT).show()
        // Underscores and hyphens both become spaces before uppercasing, so "lab_a-2" is shown as
        // "LAB A 2".
        val displayRoom = roomId.replace("_", " ").replace("-", " ").uppercase()
        val waMsg = "\u26A0\uFE0F MATIKAN $displayRoom! \u26A0\uFE0F\nPerintah dari Master untuk mematikan mesin $displayRoom. Matikan mesin dan cari info!"
        activity.sendWhatsAppNotificationDirect(displayRoom, waMsg)
        activity.fetchRoomsForMaster()
    }
}
