/*
 * Robolectric tests of AirmanForegroundService, driven through start commands, notification
 * actions, the media session, Firestore room documents and the floating overlay. Every created
 * MediaPlayer is captured so sound and volume can be checked. Blinks are cut to one frame so that
 * idling does not advance the clock. The tests cover master control with sound and crew vibration
 * without sound. They also cover mute, switching rooms, overlay text, blink, the network warning,
 * drag and tap, and the cleanup when the service stops.
 */
package com.example.airman_operator

import android.app.NotificationManager
import android.animation.ValueAnimator
import android.content.Context
import android.net.ConnectivityManager
import android.media.session.MediaSession
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.support.v4.media.session.MediaSessionCompat
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Collects every MediaPlayer shadow in creation order, so players.last() is the sound created
     * most recently.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Before
    fun setUp() {
        // Blinks end at their first frame, so that idling does not run the clock on by five seconds.
        ValueAnimator.setDurationScale(0f)
        // Any data source reports a 1000 ms duration and prepares without delay, so the raw on and
        // off sounds can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    @Test
    fun masterSwitchesThePumpFromTheNotificationAndTheMediaButtons() {
        val controller = watch("Pompa-3", master = true)
        // A master gets these three actions in this order; a crew member gets only EXIT.
        assertEquals(listOf("MULAI", "MATIKAN", "EXIT"), notification().actions.map { it.title.toString() })

        controller.press("MULAI")
        assertEquals("ON", stored("Pompa-3", "pumpState"))
        // pumpOnSince is written as UTC text with milliseconds and a literal Z.
        assertTrue((stored("Pompa-3", "pumpOnSince") as String).matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
        // The room has no power field yet, so it shows 100. The clock has not moved since MULAI,
        // hence 00:00.
        assertEquals("ON (100%) | Durasi: 00:00", notification().text)
        assertEquals(R.raw.on, players.last().sourceResId)
        assertTrue(players.last().isReallyPlaying)
        // Mute defaults to true in preferences, so the sound still plays, but at volume 0.
        assertEquals(0f, players.last().leftVolume)
        assertFalse(vibrator.isVibrating)

        mediaButton(controller.get(), "onPause")
        assertEquals("POMPA: OFF", notification().text)
        assertEquals(R.raw.off, players.last().sourceResId)
        // Switching off removes pumpOnSince from the room document.
        assertNull(stored("Pompa-3", "pumpOnSince"))
    }

    // The system hands the media buttons to the app through the session's callback binder.
    private fun mediaButton(service: AirmanForegroundService, callback: String) {
        val field = AirmanForegroundService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
        val session = (field.get(service) as MediaSessionCompat).mediaSession as MediaSession
        val binder = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        // The three arguments are the caller package, pid and uid the binder method takes. The
        // idle after it lets the resulting callback reach the service.
        binder.javaClass.getMethod(callback, String::class.java, Int::class.java, Int::class.java).invoke(binder, "android", 0, 0)
        idle()
    }

    @Test
    fun crewVibratesOnStateOrPowerChangeAndPlaysNoSound() {
        room("Pompa-4").update(mapOf("pumpState" to "OFF"))
        watch("Pompa-4")
        room("Pompa-4").update(mapOf("pumpState" to "ON", "power" to 100L))
        idle()
        // The crew member feels the change instead of hearing it; no MediaPlayer is ever created.
        assertTrue(vibrator.isVibrating)
        assertTrue(players.isEmpty())
        assertEquals(listOf("EXIT"), notification().actions.map { it.title.toString() })

        // After ten seconds the vibration has run out, and a later power-only change starts it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(vibrator.isVibrating)
        room("Pompa-4").update(mapOf("power" to 80L))
        idle()
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun muteChoiceReachesTheMastersSound() {
        val controller = watch("Pompa-5", master = true)
        controller.press("MULAI")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Unchecking stores false and sends an ACTION_SET_MUTE start command, which
        // nextStartedService picks up below.
        activity.findViewById<CheckBox>(R.id.cb_mute).isChecked = false

        assertFalse(app.getSharedPreferences("AirmanPrefs", 0).getBoolean("master_audio_muted", true))
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        // The player that is already playing follows the new choice, and its volume goes from 0 to
        // 1.
        assertEquals(1f, players.last().leftVolume)
    }

    @Test
    fun startCommandWithAnotherRoomMovesTheListenerAndAnEmptyOneKeepsIt() {
        val controller = watch("Pompa-6")
        controller.withIntent(app.intentFor("Pompa-7")).startCommand(0, 2)
        // This update goes to the room just left, so the notification must not react.
        room("Pompa-6").update(mapOf("pumpState" to "ON"))
        idle()
        assertEquals("POMPA 7", notification().title)
        assertEquals("POMPA: OFF", notification().text)

        // An empty room id keeps the current room rather than switching to "".
        controller.withIntent(app.intentFor("")).startCommand(0, 3)
        room("Pompa-7").update(mapOf("pumpState" to "ON", "power" to 90L))
        idle()
        assertEquals("POMPA 7", notification().title)
        // ON without pumpOnSince has no start time, so the duration shows --:--.
        assertEquals("ON (90%) | Durasi: --:--", notification().text)
    }

    private fun Context.intentFor(roomId: String) =
        android.content.Intent(this, AirmanForegroundService::class.java).putExtra("room_id", roomId)

    @Test
    fun overlayShowsStateAndBlinksOnPowerChange() {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // The pump started 65 s ago, which is 1 minute and 5 seconds, so the capsule shows 01:05.
        val since = sdf.format(java.util.Date(System.currentTimeMillis() - 65_000))
        room("Pompa-8").update(mapOf("pumpState" to "ON", "power" to 100L, "pumpOnSince" to since))
        val service = watch("Pompa-8").get()
        val capsule = service.floatingView!!
        assertEquals("POMPA 8 ON 100%", service.overlayTitle)
        assertEquals("01:05", capsule.findViewById<TextView>(R.id.tv_floating_duration).text.toString())

        // Real durations come back and the Choreographer is paused, so animation frames follow the
        // idled clock and the blink can be caught part way through.
        ValueAnimator.setDurationScale(1f)
        ShadowChoreographer.setPaused(true)
        room("Pompa-8").update(mapOf("power" to 70L))
        // The first step delivers the change and starts the blink, the second lets it run.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)) }
        assertEquals("POMPA 8 ON 70%", service.overlayTitle)
        // Alpha below 1 shows the capsule is mid-blink after power went from 100 to 70.
        assertTrue(capsule.alpha < 1f)

        room("Pompa-8").update(mapOf("pumpState" to "OFF"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        // The OFF title drops the power figure.
        assertEquals("POMPA 8 OFF", service.overlayTitle)
    }

    @Test
    fun overlayWarnsWithoutNetwork() {
        // With no active default network, the title carries the connection warning in place of the
        // pump state.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        room("Pompa-9").update(mapOf("pumpState" to "ON"))
        assertEquals("POMPA 9 \uD83D\uDEA8 KONEKSI TERPUTUS \uD83D\uDEA8", watch("Pompa-9").get().overlayTitle)
    }

    @Test
    fun overlayMovesWhenDraggedAndOpensTheAppWhenTapped() {
        val view = watch("Pompa-10").get().floatingView!!
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, 50f, 30f)
        touch(MotionEvent.ACTION_UP, 50f, 30f)
        val params = view.layoutParams as WindowManager.LayoutParams
        // The window moves with the drag of 50 across and 30 down, and a drag is not taken as a
        // tap.
        assertEquals(150 to 230, params.x to params.y)
        assertNull(shadowOf(app).nextStartedActivity)

        touch(MotionEvent.ACTION_DOWN, 50f, 30f)
        touch(MotionEvent.ACTION_UP, 50f, 30f)
        // A touch that does not move counts as a tap and opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun exitStopsTheService() {
        val controller = watch("Pompa-11", master = true)
        controller.press("MULAI")
        controller.press("EXIT")
        // EXIT only makes the service stop itself; the tear-down checked below happens on destroy.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        controller.destroy()
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(players.last().isReallyPlaying)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        room("Pompa-11").update(mapOf("pumpState" to "OFF"))
        idle()
        // After destroy the room listener is gone, so a later change posts no notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
