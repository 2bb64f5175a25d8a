/*
 * Robolectric tests for AlertActivity that launch it over a locked keyguard with string extras,
 * then read its labels, colours, power line and vibrator. They pin how the "type" extra maps to
 * the status label: emergency is red, pump off is gray, unknown types are white, and a missing
 * type is green as pump on. They also pin that the power line shows only in the emergency and
 * default cases.
 */
package com.example.airman_operator

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.VibratorManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {
    /**
     * This is a getter, so each access takes the shadow of the current application's default
     * vibrator.
     */
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    private fun launch(vararg extras: Pair<String, String>): AlertActivity {
        // The alert comes over a locked screen; it asks for the keyguard to be dismissed.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intent = Intent(app, AlertActivity::class.java)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        // setup() runs create, start and resume, so the screen is fully built before the
        // assertions read it.
        return Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()
    }

    private fun AlertActivity.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun emergencyAlarmRingsAndFlashesUntilOk() {
        // Every extra is passed as a string, power included; "75" ends up as "DAYA: 75%".
        val activity = launch("roomId" to "Airman-1", "type" to "MATIKAN_AIRMAN", "title" to "AIRMAN 1", "body" to "Matikan mesin!", "power" to "75")
        val label = activity.text(R.id.tv_alert_status_label)
        assertEquals("🚨 ALARM DARURAT 🚨", label.text.toString())
        assertEquals(Color.RED, label.currentTextColor)
        assertEquals("DAYA: 75%", activity.text(R.id.tv_alert_power).text.toString())
        assertEquals("AIRMAN 1", activity.text(R.id.tv_alert_title).text.toString())
        assertTrue(vibrator.isVibrating)
        // A repeat index of 0 loops the vibration pattern from its start until cancelled, so only
        // pressing OK stops it.
        assertEquals(0, vibrator.repeat)

        // The flashing has painted over the layout's black background.
        val root = activity.findViewById<View>(R.id.layout_alert_root)
        assertNotEquals(Color.BLACK, (root.background as ColorDrawable).color)

        activity.findViewById<Button>(R.id.btn_alert_ok).performClick()
        assertTrue(vibrator.isCancelled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingExtrasTakeTheDefaults() {
        // With no extras the activity uses its default title, body and power "100", and it treats
        // the missing type as pump on.
        val activity = launch()
        assertEquals("Pemberitahuan Airman", activity.text(R.id.tv_alert_title).text.toString())
        assertEquals("Status pompa berubah", activity.text(R.id.tv_alert_body).text.toString())
        assertEquals("🟢 POMPA DIHIDUPKAN 🟢", activity.text(R.id.tv_alert_status_label).text.toString())
        assertEquals(Color.GREEN, activity.text(R.id.tv_alert_status_label).currentTextColor)
        assertEquals("DAYA: 100%", activity.text(R.id.tv_alert_power).text.toString())
        assertEquals(View.VISIBLE, activity.text(R.id.tv_alert_power).visibility)
    }

    @Test
    fun pumpOffAndOtherTypesHideThePower() {
        val off = launch("type" to "POMPA_OFF")
        assertEquals("🔴 POMPA DIMATIKAN 🔴", off.text(R.id.tv_alert_status_label).text.toString())
        assertEquals(Color.GRAY, off.text(R.id.tv_alert_status_label).currentTextColor)
        assertEquals(View.GONE, off.text(R.id.tv_alert_power).visibility)

        // Any type other than the handled ones gets the generic label.
        val other = launch("type" to "INFO")
        assertEquals("NOTIFIKASI", other.text(R.id.tv_alert_status_label).text.toString())
        // On the black screen its label keeps the layout's white.
        assertEquals(Color.WHITE, other.text(R.id.tv_alert_status_label).currentTextColor)
        assertEquals(View.GONE, other.text(R.id.tv_alert_power).visibility)
    }
}
