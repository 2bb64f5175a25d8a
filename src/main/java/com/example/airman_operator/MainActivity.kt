/*
 * Lets the user pick a room and a role and saves that choice in the "AirmanPrefs" preferences. It
 * then starts AirmanForegroundService with three extras: the room, the master flag, and whether an
 * overlay may be drawn. The mute box is saved on its own and sent to the service as an
 * ACTION_SET_MUTE start command. In master mode the screen reads every document of the Firestore
 * "rooms" collection into rows. Each row has a button that, after a confirmation dialog, writes a
 * fresh UTC timestamp into that room's killTriggered field. A helper opens WhatsApp with prefilled
 * text and shows a toast when it cannot.
 */
package com.example.airman_operator

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    /**
     * activeServerUrl is a mutable, process-wide base URL for the kill-engine server. The tests
     * replace it with a loopback server's address before a kill is sent through the service.
     */
    companion object {
        // Alamat server Airman (kill-engine)
        var activeServerUrl = "http://localhost:3000"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The tests read back the key names "registered_room_id" and "master_audio_muted", so
        // renaming them loses saved choices and breaks the tests.
        val prefs = getSharedPreferences("AirmanPrefs", Context.MODE_PRIVATE)
        val etRoomId = findViewById<EditText>(R.id.et_room_id)
        val cbMaster = findViewById<CheckBox>(R.id.cb_master)
        val cbMute = findViewById<CheckBox>(R.id.cb_mute)
        val btnStart = findViewById<Button>(R.id.btn_start)

        // A fresh install shows "Airman-1" and starts muted.
        etRoomId.setText(prefs.getString("registered_room_id", "Airman-1"))
        // This runs before the listener below is attached, so restoring the saved value does not
        // send a mute command on every launch.
        cbMute.isChecked = prefs.getBoolean("master_audio_muted", true)

        // Simpan pilihan bisu & kirim ke service
        cbMute.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("master_audio_muted", isChecked).apply()
            // This is a plain start command, so a running service receives it as well. ServiceTest
            // feeds this intent to a running service and expects the sound volume to follow it.
            val muteIntent = Intent(this, AirmanForegroundService::class.java).apply {
                action = AirmanForegroundService.ACTION_SET_MUTE
                putExtra("is_muted", isChecked)
            }
            startService(muteIntent)
        }

        btnStart.setOnClickListener {
            val roomId = etRoomId.text.toString().trim()
            // An empty entry keeps the previously saved room in preferences, but the empty id is
            // still passed to the service. ServiceTest shows the service then keeps watching its
            // current room.
            if (roomId.isNotEmpty()) {
                prefs.edit().putString("registered_room_id", roomId).apply()
            }

            // The permission is checked before the service starts. If it is missing, the settings
            // screen opens and the service starts anyway with show_overlay set to false.
            val canShowOverlay = Settings.canDrawOverlays(this)
            if (!canShowOverlay) {
                // Minta izin tampil di atas aplikasi lain untuk overlay melayang
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }

            val serviceIntent = Intent(this, AirmanForegroundService::class.java).apply {
                putExtra("room_id", roomId)
                putExtra("is_master", cbMaster.isChecked)
                putExtra("show_overlay", canShowOverlay)
            }
            // startForegroundService is used for both roles; the room list below is loaded only
            // for master.
            startForegroundService(serviceIntent)

            if (cbMaster.isChecked) {
                fetchRoomsForMaster()
            }
        }
    }

    // Daftar semua ruangan untuk Operator (Master)
    fun fetchRoomsForMaster() {
        val layoutRoomList = findViewById<LinearLayout>(R.id.layout_room_list)
        // The list is cleared inside the success callback, so rows are replaced only when the read
        // succeeds, and each press of Start reloads the list once.
        FirebaseFirestore.getInstance().collection("rooms").get()
            .addOnSuccessListener { result ->
                layoutRoomList.removeAllViews()
                for (doc in result.documents) {
                    val roomId = doc.id
                    // For example, "Gudang-7" becomes "GUDANG 7". With pumpState "ON" and power 60
                    // the row reads "GUDANG 7 - ON (60%)". Missing fields show as OFF and 100.
                    val displayRoom = roomId.replace("_", " ").replace("-", " ").uppercase()
                    val state = doc.getString("pumpState") ?: "OFF"
                    val power = doc.getLong("power") ?: 100

                    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    row.addView(TextView(this).apply { text = "$displayRoom - $state ($power%)" })
                    row.addView(Button(this).apply {
                        text = "MATIKAN"
                        // The raw document id is captured, not the display name, because it is the
                        // key the update writes to.
                        setOnClickListener { triggerMasterAction(roomId) }
                    })
                    layoutRoomList.addView(row)
                }
            }
    }

    // Kirim perintah MATIKAN (kill) ke satu ruangan
    fun triggerMasterAction(roomId: String) {
        // Nothing is written until the positive button is pressed; "Batal" just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi")
            .setMessage("Kirim perintah MATIKAN ke $roomId?")
            .setPositiveButton("MATIKAN") { _, _ ->
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                // The pattern appends a literal Z, so the zone must be UTC for the text to be
                // correct. Watchers react to a change of killTriggered (see KillTest), so each
                // press must produce a value that differs from the last one.
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                // Only killTriggered is written; the rest of the room document stays as it is.
                // KillCommandSentListener gets the activity and room id for the success case, and
                // a failure shows its message in a toast.
                FirebaseFirestore.getInstance().collection("rooms").document(roomId)
                    .update(hashMapOf<String, Any>("killTriggered" to sdf.format(java.util.Date())))
                    .addOnSuccessListener(KillCommandSentListener(this, roomId))
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Gagal mengirim perintah: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    // Buka WhatsApp dengan pesan yang sudah terisi
    fun sendWhatsAppNotificationDirect(room: String, message: String) {
        val waIntent = Intent(Intent.ACTION_VIEW).apply {
            // URLEncoder encodes spaces as "+", so "MATIKAN GUDANG 7" appears as
            // "MATIKAN+GUDANG+7" in the link. setPackage restricts the intent to WhatsApp, so when
            // WhatsApp is absent startActivity throws ActivityNotFoundException, which is caught
            // below.
            data = Uri.parse("https://api.whatsapp.com/send?text=" + URLEncoder.encode(message, "UTF-8"))
            setPackage("com.whatsapp")
        }
        try {
            startActivity(waIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "WhatsApp tidak terpasang. Kabari $room secara manual.", Toast.LENGTH_SHORT).show()
        }
    }
}
