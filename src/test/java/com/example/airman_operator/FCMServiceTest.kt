/*
 * Checks that FCMService, started with each of the two Firebase messaging actions, only writes log
 * lines under the "FCMService" tag. One line is for a received message and one names the new
 * token. No notification is posted and no activity is started.
 */
package com.example.airman_operator

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    @Test
    fun pushMessagesAndNewTokensAreOnlyLogged() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "MATIKAN_AIRMAN")
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(FCMService::class.java, message).create().startCommand(0, 1)
        val token = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1")
        Robolectric.buildService(FCMService::class.java, token).create().startCommand(0, 1)

        // Logs keep their order, so index 0 is the message and index 1 is the token.
        val logs = ShadowLog.getLogsForTag("FCMService").map { it.msg }
        assertTrue(logs[0].startsWith("Pesan FCM diterima"))
        assertEquals("FCM Token Baru: token-1", logs[1])
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
