/*
 * Keeps a foreground Android service running that mirrors one Firestore room document's pump state
 * into a persistent media-style notification, a floating overlay capsule, looping sounds and
 * vibration. The main data path is the snapshot listener set up in setupFirestoreConnection. Each
 * snapshot updates currentStatus, currentPower and floatingPumpOnSince, then drives sound, both
 * stopwatches, blink animations, the overlay and the notification. Commands arrive as intents in
 * onStartCommand (room switch, role, mute, overlay, notification buttons), and outgoing changes go
 * to Firestore through updateFirestoreState or to an HTTP server through sendHttpAction. The
 * isMaster flag gates sound, media-session state, notification buttons and the notification
 * stopwatch; only the non-master branch vibrates.
 */
package com.example.airman_operator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Started-only service (onBind returns null) whose mutable fields are read and written from
 * main-thread work: Firestore snapshot callbacks, Handler posts and runOnMain blocks.
 */
class AirmanForegroundService : Service() {

    /**
     * Looping on/off sound player. playSound releases the old player before creating a new one, so
     * at most one exists at a time; stopSound clears it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set together with floatingView in showFloatingOverlay. onDestroy uses it to remove the
     * overlay.
     */
    internal var windowManager: android.view.WindowManager? = null
    /**
     * A non-null value means the overlay is already shown. showFloatingOverlay returns early on
     * it, and onDestroy removes the view and nulls it.
     */
    internal var floatingView: android.view.View? = null
    /**
     * One OkHttp client shared by every sendHttpAction call, so connections and dispatcher threads
     * are reused.
     */
    private val client = OkHttpClient()
    /**
     * Registration of the room listener currently active. setupFirestoreConnection removes it
     * before adding a new one, so only one room document is watched.
     */
    private var firestoreListener: com.google.firebase.firestore.ListenerRegistration? = null

    // Snapshot Variables for Room State
    private var registeredRoomId: String = ""
    /**
     * Status currently shown, normally "ON", "OFF" or "MATIKAN". Each snapshot compares against it
     * to detect changes, and triggerEmergencyBlink and resetRunnable also overwrite it.
     */
    private var currentStatus: String = "OFF"
    /**
     * Power percentage shown in the overlay and the notification. It falls back to 100 when the
     * snapshot has no power field.
     */
    private var currentPower: Int = 100
    /**
     * True until the first snapshot after each (re)connect has been handled. While true, kill
     * detection and crew vibration are suppressed for that initial state.
     */
    private var isFirstLoad: Boolean = true


    /**
     * Main-looper handler that the overlay duration runnable is posted to. stopFloatingStopwatch
     * removes that runnable from it.
     */
    internal var floatingStopwatchHandler = Handler(Looper.getMainLooper())
    private var floatingStopwatchRunnable: Runnable? = null
    /**
     * The latest snapshot's pumpOnSince as an ISO-8601 UTC string, or null. Both the overlay
     * stopwatch and getFormattedDuration read it.
     */
    private var floatingPumpOnSince: String? = null

    /**
     * Kept so that a new blink can cancel a running one, and so onDestroy can cancel it.
     */
    private var blinkAnimator: android.animation.ValueAnimator? = null

    /**
     * Main-looper handler for the once-per-second notification refresh loop.
     */
    private var notifStopwatchHandler = Handler(Looper.getMainLooper())
    private var notifStopwatchRunnable: Runnable? = null

    /**
     * Its token is attached to the notification's MediaStyle. Its play and pause callbacks write
     * the pump state to Firestore.
     */
    private var mediaSession: android.support.v4.media.session.MediaSessionCompat? = null
    /**
     * Role flag changed only when an intent carries an is_master extra; it is false until then.
     */
    private var isMaster: Boolean = false
    /**
     * Loaded from prefs in onCreate and changed by ACTION_SET_MUTE. updateAudioVolume turns it
     * into volume 0 or 1.
     */
    private var isAudioMuted: Boolean = true // Default mute saat aplikasi dibuka
    /**
     * Set on each snapshot from isFromCache plus a live connectivity check. The overlay shows the
     * disconnected state when it is false.
     */
    private var isInternetConnected: Boolean = true
    /**
     * Last seen killTriggered value, reset to empty on every reconnect. A kill counts as new only
     * when the incoming value differs from it.
     */
    private var lastKillTriggered: String = ""

    /**
     * Non-null while the silent loop exists. startSilentAudioLoop uses it to avoid building a
     * second track.
     */
    private var silentAudioTrack: android.media.AudioTrack? = null

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy if it is still held.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * Plays a zero-filled static AudioTrack looped without end, so the service keeps an active
     * media output. It returns early when a track already exists, so repeated calls build only
     * one.
     */
    private fun startSilentAudioLoop() {
        if (silentAudioTrack != null) return

        val sampleRate = 44100
        try {
            // Kita buat buffer berisi nol (silent) selebar bufferSize untuk sample rate ini
            val bufferSize = android.media.AudioTrack.getMinBufferSize(
                sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT
            )
            
            // getMinBufferSize returns bytes but the array holds 16-bit shorts, so a 3528-byte
            // minimum gives 3528 shorts (7056 bytes). A negative error code or a small size falls
            // back to 1024 shorts.
            val silentData = ShortArray(Math.max(bufferSize, 1024)) { 0 }

            // The buffer size is in bytes, two per 16-bit sample, so it exactly fits silentData.
            // MODE_STATIC requires the whole buffer to be written before play().
            silentAudioTrack = android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setBufferSizeInBytes(silentData.size * 2)
                .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                .build()

            // In static mode the write must come before setLoopPoints and play. Loop points count
            // frames, and with mono 16-bit one frame is one short, so silentData.size spans the
            // full buffer.
            silentAudioTrack?.write(silentData, 0, silentData.size)
            // setMinimum loop agar AudioTrack berputar tanpa suara terus menerus sampai di-release
            silentAudioTrack?.setLoopPoints(0, silentData.size, -1)
            silentAudioTrack?.play()
            
            android.util.Log.d("AirmanService", "Silent Audio Loop (AudioTrack) berhasil diaktifkan.")
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Error saat memulai silent audio loop: ${e.message}")
        }
    }

    /**
     * Stops and releases the track, then clears the field so a later startSilentAudioLoop can
     * build a fresh one. With no track, the null-safe calls do nothing.
     */
    private fun stopSilentAudioLoop() {
        try {
            silentAudioTrack?.stop()
            silentAudioTrack?.release()
            silentAudioTrack = null
            android.util.Log.d("AirmanService", "Silent Audio Loop dihentikan.")
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Error saat menghentikan silent audio loop: ${e.message}")
        }
    }

    /**
     * Intent actions handled in onStartCommand. NOTIFICATION_ID is shared by startForeground and
     * every notify call, so each update replaces the single persistent notification.
     */
    companion object {
        const val CHANNEL_ID = "airman_persistent_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_TOGGLE_ON = "ACTION_TOGGLE_ON"
        const val ACTION_TOGGLE_OFF = "ACTION_TOGGLE_OFF"
        const val ACTION_KILL = "ACTION_KILL"
        const val ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE"
        const val ACTION_SET_MUTE = "ACTION_SET_MUTE"
        const val ACTION_NOTIF_TOGGLE_POMPA = "ACTION_NOTIF_TOGGLE_POMPA"
        const val ACTION_NOTIF_POWER_DECREASE = "ACTION_NOTIF_POWER_DECREASE"
        const val ACTION_NOTIF_POWER_INCREASE = "ACTION_NOTIF_POWER_INCREASE"
    }

    /**
     * Order matters: registeredRoomId must be loaded from prefs before setupFirestoreConnection,
     * which builds the document path from it. The media session must exist before any notification
     * uses its token.
     */
    override fun onCreate() {
        super.onCreate()
        android.util.Log.d("AirmanService", "Service Created")
        
        // Pastikan menyala terus di latar belakang
        try {
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. acquire() is called
            // without a timeout, so the lock stays held until onDestroy releases it.
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            wakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "AirmanOperator:ServiceWakeLock")
            wakeLock?.acquire()
            android.util.Log.d("AirmanService", "WakeLock acquired for background persistence.")
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Gagal mendapatkan WakeLock: ${e.message}")
        }

        startSilentAudioLoop()
        val prefs = getSharedPreferences("AirmanPrefs", Context.MODE_PRIVATE)
        // Falls back to "Airman-1" when no room was saved. The listener then watches
        // rooms/Airman-1.
        registeredRoomId = prefs.getString("registered_room_id", "Airman-1") ?: "Airman-1"
        isAudioMuted = prefs.getBoolean("master_audio_muted", true) // Default mute saat aplikasi dibuka

        // Inisialisasi MediaSession
        mediaSession = android.support.v4.media.session.MediaSessionCompat(this, "AirmanMediaSession")
        // Media play and pause buttons only write pumpState to Firestore. The local status, sound
        // and UI change when the resulting snapshot comes back.
        mediaSession?.setCallback(object : android.support.v4.media.session.MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()
                android.util.Log.d("AirmanService", "MediaSession: Play button pressed")
                updateFirestoreState("ON")
            }

            override fun onPause() {
                super.onPause()
                android.util.Log.d("AirmanService", "MediaSession: Pause button pressed")
                updateFirestoreState("OFF")
            }
        })
        mediaSession?.isActive = true
        // isMaster is still false at this point, so this call returns without setting a playback
        // state. Snapshots set it later, once the role is known.
        updatePlaybackState(false)

        // Langsung aktifkan Firestore
        setupFirestoreConnection()
    }

    /**
     * Publishes play/pause actions and a playing or paused state to the media session. It does
     * nothing on non-master devices, so their session carries no playback state from this method.
     */
    private fun updatePlaybackState(isPlaying: Boolean) {
        if (!isMaster) return // Gunakan pengatur media hanya untuk Operator (Master)
        val playbackActions = android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY or
                android.support.v4.media.session.PlaybackStateCompat.ACTION_PAUSE or
                android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY_PAUSE

        val stateBuilder = android.support.v4.media.session.PlaybackStateCompat.Builder()
            .setActions(playbackActions)
            .setState(
                if (isPlaying) android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
                else android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED,
                0L,
                1f // playback speed
            )

        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    private fun updateAudioVolume() {
        // Mute is all or nothing: 0f silences the player and 1f restores full player volume.
        val volume = if (isAudioMuted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
        android.util.Log.d("AirmanService", "Audio volume updated to: $volume")
    }

    /**
     * Stops and releases the current player and clears the field. Exceptions are only logged.
     */
    private fun stopSound() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            android.util.Log.d("AirmanService", "Audio stopped and released.")
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Error stopping audio: ${e.message}")
        }
    }

    /**
     * Replaces any current sound with a looping one on master devices only. A muted device still
     * plays, but at volume 0.
     */
    private fun playSound(resId: Int) {
        if (!isMaster) return // Hanya Operator (Master) yang boleh mengeluarkan suara

        try {
            stopSound()
            
            android.util.Log.d("AirmanService", "Mencoba memutar audio resource ID: $resId")
            
            // MediaPlayer.create returns null instead of throwing when the resource cannot be
            // prepared. The null check therefore leaves mediaPlayer null and returns.
            val mp = MediaPlayer.create(this, resId)
            if (mp == null) {
                android.util.Log.e("AirmanService", "Gagal memuat audio: MediaPlayer.create mengembalikan NULL! File di folder raw kemungkinan kosong (2 bytes) atau rusak.")
                return
            }

            mediaPlayer = mp
            // Volume is applied before start(), so a muted device never emits the opening of the
            // sound.
            updateAudioVolume()
            mp.isLooping = true
            mp.start()

            android.util.Log.d("AirmanService", "Audio berhasil diputar (looping).")
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Error saat memutar suara: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Handles every start intent, including notification button presses. With START_STICKY the
     * system may restart the service with a null intent; every extra check then falls through, and
     * only the foreground notification is rebuilt.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        android.util.Log.d("AirmanService", "Command received: $action")

        if (action == ACTION_SET_MUTE) {
            // A missing extra counts as muted.
            isAudioMuted = intent?.getBooleanExtra("is_muted", true) ?: true
            updateAudioVolume()
        }

        // CEK APAKAH INTENT MEMBAWA PERINTAH GANTI MEJA
        val newRoomId = intent?.getStringExtra("room_id")
        // Only a non-empty id that differs from the current one triggers a reconnect. Sending the
        // same id again does not reset the listener state.
        if (!newRoomId.isNullOrEmpty() && newRoomId != registeredRoomId) {
            registeredRoomId = newRoomId
            // Karena kita menggunakan pendengar Firestore internal, cukup reconnect di dalam service saja dengan ID meja baru ini:
            reconnectFirestoreToNewRoom(newRoomId)
        }

        // AMBIL STATUS MASTER DARI INTENT (Sinkronisasi Role Sejak Awal)
        val isMasterExtra = intent?.getBooleanExtra("is_master", false) ?: false
        // The role changes only when the extra is present. Intents from notification buttons carry
        // no extras and keep the current role.
        if (intent?.hasExtra("is_master") == true) {
            isMaster = isMasterExtra
        }

        // Aktifkan MediaSession
        mediaSession?.isActive = true

        if (intent?.getBooleanExtra("show_overlay", false) == true) {
            showFloatingOverlay()
        }

        // Notification and media actions are dispatched after the room and role updates above, so
        // they act on the room just set.
        if (action != null) {
            handleNotificationAction(action)
        }
        
        // Buat Notifikasi Foreground yang Persistent
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // startForeground runs on every command with a freshly built notification, so role and
            // status changes appear at once. From API 29 the media playback service type is
            // passed.
            startForeground(
                NOTIFICATION_ID, 
                buildPersistentNotification(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, buildPersistentNotification())
        }

        // Asks the system to recreate the service after it is killed. Any recreation intent is
        // handled by the null-intent path above.
        return START_STICKY
    }

    /**
     * Posts to the main looper even when already on it. The action therefore always runs later,
     * after the current callback returns.
     */
    private fun runOnMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }

    /**
     * Adds the floating capsule window once. The floatingView check happens before the post, and
     * the view is created inside the posted block.
     */
    private fun showFloatingOverlay() {
        if (floatingView != null) return
        runOnMain {
            try {
                windowManager = getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
                val inflater = android.view.LayoutInflater.from(this)
                floatingView = inflater.inflate(R.layout.layout_floating_widget, null)

                // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. Without it
                // addView throws, and the catch only prints the stack trace.
                val layoutFlag = android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

                // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. TRANSLUCENT allows
                // transparent pixels in the capsule window.
                val params = android.view.WindowManager.LayoutParams(
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    android.graphics.PixelFormat.TRANSLUCENT
                )

                // The window is anchored to the top-start corner and offset 100 px right and 200
                // px down.
                params.gravity = android.view.Gravity.TOP or android.view.Gravity.START
                params.x = 100
                params.y = 200

                // FloatingOverlayTouchListener receives the same params object that addView uses,
                // plus the service.
                floatingView?.setOnTouchListener(
                    FloatingOverlayTouchListener(params, this@AirmanForegroundService)
                )
                windowManager?.addView(floatingView, params)

                // Initial UI render
                updateFloatingOverlayUI()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Restarts the overlay duration ticker. It always stops the previous runnable first, then
     * needs the overlay, its duration TextView and a pumpOnSince timestamp; if any is missing it
     * stays stopped.
     */
    private fun startFloatingStopwatch() {
        stopFloatingStopwatch()
        val layout = floatingView ?: return
        val tvDuration = layout.findViewById<android.widget.TextView>(R.id.tv_floating_duration) ?: return
        val timestampStr = floatingPumpOnSince ?: return

        floatingStopwatchRunnable = FloatingStopwatchRunnable(timestampStr, tvDuration, this)
        floatingStopwatchRunnable?.let { floatingStopwatchHandler.post(it) }
    }

    /**
     * Removes the pending ticker and clears it. Hiding the duration view is posted with runOnMain,
     * so it runs after the current main-thread work.
     */
    private fun stopFloatingStopwatch() {
        floatingStopwatchRunnable?.let { floatingStopwatchHandler.removeCallbacks(it) }
        floatingStopwatchRunnable = null
        runOnMain {
            floatingView?.findViewById<android.widget.TextView>(R.id.tv_floating_duration)?.visibility = android.view.View.GONE
        }
    }

    /**
     * Renders the capsule from connectivity, currentStatus, currentPower and registeredRoomId, and
     * returns when no overlay is shown. Priority is disconnected first, then ON, then MATIKAN,
     * otherwise OFF.
     */
    internal fun updateFloatingOverlayUI() {
        val layout = floatingView ?: return
        try {
            val tvTitle = layout.findViewById<android.widget.TextView>(R.id.tv_floating_title)
            val tvPower = layout.findViewById<android.widget.TextView>(R.id.tv_floating_power)
            val viewIndicator = layout.findViewById<android.view.View>(R.id.view_floating_indicator)
            val capsule = layout.findViewById<android.view.View>(R.id.layout_capsule)
            val tvDuration = layout.findViewById<android.widget.TextView>(R.id.tv_floating_duration)

            // The id is made readable: "Airman-1" becomes "AIRMAN 1" and "room_a" becomes "ROOM
            // A".
            val cleanRoomId = registeredRoomId.replace("_", " ").replace("-", " ").uppercase()

            // Selalu kosongkan label daya
            tvPower.text = ""

            // Both the snapshot-derived flag and a live connectivity check must pass. If either
            // fails, the red disconnected state is shown and the ticker stops.
            if (!isInternetConnected || !isNetworkAvailable()) {
                tvTitle.text = "$cleanRoomId \uD83D\uDEA8 KONEKSI TERPUTUS \uD83D\uDEA8"
                viewIndicator.setBackgroundResource(R.drawable.circle_indicator_red)
                capsule.setBackgroundResource(R.drawable.bg_floating_capsule)
                tvDuration?.visibility = android.view.View.GONE
                stopFloatingStopwatch()
            } else {
                if (currentStatus == "ON") {
                    tvTitle.text = "$cleanRoomId ON $currentPower%"
                    viewIndicator.setBackgroundResource(R.drawable.circle_indicator_green)
                    capsule.setBackgroundResource(R.drawable.bg_floating_capsule_green)
                    tvDuration?.visibility = android.view.View.VISIBLE
                    // Every ON render restarts the ticker from floatingPumpOnSince, so a changed
                    // start time takes effect at once.
                    startFloatingStopwatch()
                } else {
                    tvDuration?.visibility = android.view.View.GONE
                    stopFloatingStopwatch()
                    // Any status other than ON and MATIKAN, including unexpected pumpState
                    // strings, falls through to the OFF text.
                    if (currentStatus == "MATIKAN") {
                        tvTitle.text = "$cleanRoomId MATIKAN MESIN. CARI INFO!"
                        viewIndicator.setBackgroundResource(R.drawable.circle_indicator_red)
                        capsule.setBackgroundResource(R.drawable.bg_floating_capsule)
                    } else {
                        tvTitle.text = "$cleanRoomId OFF"
                        viewIndicator.setBackgroundResource(R.drawable.circle_indicator_red)
                        capsule.setBackgroundResource(R.drawable.bg_floating_capsule)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Blinks the capsule's alpha on the main thread and cancels a running blink first. It returns
     * quietly when no overlay or capsule view exists.
     */
    internal fun triggerBlinkAnimation() {
        runOnMain {
            try {
                blinkAnimator?.cancel()
                val layout = floatingView ?: return@runOnMain
                val capsule = layout.findViewById<android.view.View>(R.id.layout_capsule) ?: return@runOnMain

                // Each pass fades alpha between 1 and 0.2 over 300 ms. repeatCount 16 with REVERSE
                // gives 17 passes, about 5.1 s, and the last pass ends at 0.2.
                // BlinkAlphaResetListener receives the animator's lifecycle events.
                blinkAnimator = android.animation.ValueAnimator.ofFloat(1f, 0.2f).apply {
                    duration = 300
                    repeatCount = 16
                    repeatMode = android.animation.ValueAnimator.REVERSE
                    addUpdateListener { animation ->
                        val alpha = animation.animatedValue as Float
                        capsule.alpha = alpha
                    }
                    addListener(BlinkAlphaResetListener(capsule))
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the delayed reset that follows a kill signal. onDestroy removes it.
     */
    private var emergencyResetHandler = Handler(Looper.getMainLooper())
    /**
     * Forces the overlay back to OFF. The next snapshot then compares its state against "OFF".
     */
    private val resetRunnable = Runnable {
        currentStatus = "OFF"
        updateFloatingOverlayUI()
    }

    /**
     * Shows MATIKAN at once and schedules resetRunnable 5000 ms later. Removing the pending reset
     * first means a second kill restarts the 5 s window rather than stacking resets.
     */
    internal fun triggerEmergencyBlink() {
        currentStatus = "MATIKAN"
        updateFloatingOverlayUI()
        triggerBlinkAnimation()

        emergencyResetHandler.removeCallbacks(resetRunnable)
        emergencyResetHandler.postDelayed(resetRunnable, 5000)
    }

    /**
     * Rebuilds the listener for the given room. setupFirestoreConnection reads registeredRoomId,
     * so the id must be assigned first.
     */
    private fun reconnectFirestoreToNewRoom(newRoomId: String) {
        // Karena pendengar Firestore otomatis menangkap parameter registeredRoomId, cukup restart pendengar Firestore di sini!
        try {
            registeredRoomId = newRoomId
            setupFirestoreConnection()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps notification actions to Firestore writes, an HTTP call or stopping the service. Actions
     * without a branch here, such as ACTION_SET_MUTE handled earlier, are ignored.
     */
    private fun handleNotificationAction(action: String) {
        when (action) {
            ACTION_TOGGLE_ON -> {
                updateFirestoreState("ON")
            }
            ACTION_TOGGLE_OFF -> {
                updateFirestoreState("OFF")
            }
            // The kill goes to the HTTP server, not Firestore. state is null, so the JSON body
            // holds only roomId.
            ACTION_KILL -> {
                // Kirim HTTP POST untuk Kill Engine
                sendHttpAction("/api/rooms/kill-engine", null)
            }
            // stopSelf leads to onDestroy, which releases the wake lock, audio, listener, session
            // and overlay.
            ACTION_STOP_SERVICE -> {
                // Saat tombol X di notifikasi ditekan
                stopSelf()
            }
        }
    }

    /**
     * Writes pumpState. For "ON" it also sets pumpOnSince to the current UTC time in the same ISO
     * format that the listener and getFormattedDuration parse; any other state deletes
     * pumpOnSince. Local fields are not touched, and the snapshot listener applies the change.
     */
    private fun updateFirestoreState(state: String) {
        val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
        val updates = hashMapOf<String, Any>(
            "pumpState" to state
        )
        if (state == "ON") {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
            updates["pumpOnSince"] = sdf.format(java.util.Date())
        } else {
            updates["pumpOnSince"] = com.google.firebase.firestore.FieldValue.delete()
        }

        // update() fails when the room document does not exist, and that failure is only logged.
        db.collection("rooms").document(registeredRoomId)
            .update(updates)
            .addOnSuccessListener(PumpStateUpdateListener(state))
            .addOnFailureListener { e ->
                android.util.Log.e("AirmanService", "Gagal mengubah status pompa: ${e.message}")
            }
    }

    /**
     * Posts {"roomId": ..., optional "state": ...} as JSON to activeServerUrl + path. For example,
     * a kill posts {"roomId":"Airman-1"} to the server's /api/rooms/kill-engine.
     */
    private fun sendHttpAction(path: String, state: String?) {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val jsonObject = JSONObject().apply {
            put("roomId", registeredRoomId)
            if (state != null) put("state", state)
        }
        val requestBody = jsonObject.toString().toRequestBody(mediaType)

        // The base URL is read at call time, so it follows whatever value MainActivity holds at
        // that moment.
        val activeUrl = MainActivity.activeServerUrl

        val request = Request.Builder()
            .url("$activeUrl$path")
            .post(requestBody)
            .build()

        // enqueue runs the call on OkHttp's dispatcher threads and returns at once.
        // HttpActionCallback receives the outcome together with the path.
        client.newCall(request).enqueue(HttpActionCallback(path))
    }

    /**
     * Counts only Wi-Fi, cellular or Ethernet transports as online. A missing active network or
     * missing capabilities returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        return actNw.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Resets per-room tracking before listening, so the first snapshot of a new room only records
     * its killTriggered value and is not treated as a fresh kill. Exceptions during setup are only
     * printed.
     */
    private fun setupFirestoreConnection() {
        try {
            firestoreListener?.remove()
            firestoreListener = null
            isFirstLoad = true
            lastKillTriggered = ""

            val db = com.google.firebase.firestore.FirebaseFirestore.getInstance()
            val docRef = db.collection("rooms").document(registeredRoomId)

            // MetadataChanges.INCLUDE also fires on metadata-only changes, such as a switch from
            // cached to server data. Connectivity changes are therefore noticed even when the
            // document's fields stay the same.
            firestoreListener = docRef.addSnapshotListener(com.google.firebase.firestore.MetadataChanges.INCLUDE) { snapshot, e ->
                if (e != null) {
                    android.util.Log.e("AirmanService", "Firestore listen error", e)
                    return@addSnapshotListener
                }

                // Listen errors and missing documents leave every field and all UI unchanged.
                if (snapshot != null && snapshot.exists()) {
                    // Status koneksi internet dibaca dari isFromCache & ConnectivityManager system
                    isInternetConnected = !snapshot.metadata.isFromCache && isNetworkAvailable()

                    val state = snapshot.getString("pumpState") ?: "OFF"
                    val power = snapshot.getLong("power")?.toInt() ?: 100
                    val killTriggered = snapshot.getString("killTriggered") ?: ""

                    // pumpOnSince may be stored as an ISO string or a Firestore Timestamp. Both
                    // become the same UTC string format, and any other type gives null, which
                    // getFormattedDuration shows as "--:--".
                    val pumpOnSinceAny = snapshot.get("pumpOnSince")
                    val pumpOnSinceStr = when (pumpOnSinceAny) {
                        is String -> pumpOnSinceAny
                        is com.google.firebase.Timestamp -> {
                            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                            sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            sdf.format(pumpOnSinceAny.toDate())
                        }
                        else -> null
                    }
                    floatingPumpOnSince = pumpOnSinceStr

                    val oldStatus = currentStatus
                    val oldPower = currentPower

                    // May be replaced by "MATIKAN" below. The raw state is kept for the
                    // power-change check.
                    var effectiveState = state
                    currentPower = power
                    var triggerBlink = false

                    // Deteksi Sinyal Kill Engine
                    if (killTriggered.isNotEmpty()) {
                        // A kill counts only after the first load and only when the value changes.
                        // For example, "a" on first load is just stored; a later "b" turns the
                        // status into MATIKAN; "b" again does nothing.
                        if (!isFirstLoad && lastKillTriggered != killTriggered) {
                            effectiveState = "MATIKAN"
                            triggerBlink = true
                        }
                        lastKillTriggered = killTriggered
                    }

                    // Sound and the notification stopwatch follow status transitions only. ON
                    // plays the on sound and starts the stopwatch, OFF plays the off sound, and
                    // MATIKAN or any other status silences audio and stops the stopwatch.
                    if (effectiveState != oldStatus) {
                        triggerBlink = true
                        currentStatus = effectiveState

                        if (effectiveState.equals("ON", ignoreCase = true)) {
                            playSound(R.raw.on)
                            startNotifStopwatch()
                        } else if (effectiveState.equals("OFF", ignoreCase = true)) {
                            playSound(R.raw.off)
                            stopNotifStopwatch()
                        } else {
                            stopSound()
                            stopNotifStopwatch()
                        }
                    }

                    // Uses the raw state, so a power change while staying ON (for example 80 to
                    // 60) blinks without a status change.
                    if (state.equals("ON", ignoreCase = true) && oldStatus.equals("ON", ignoreCase = true) && power != oldPower) {
                        triggerBlink = true
                    }

                    // MATIKAN runs the emergency path, which sets the status, blinks and schedules
                    // the 5 s reset. Otherwise the plain blink runs only when something changed.
                    if (effectiveState == "MATIKAN") {
                        runOnMain(TriggerEmergencyBlinkAction(this))
                    } else if (triggerBlink) {
                        runOnMain(TriggerBlinkAnimationAction(this))
                    }

                    // Update MediaSession UI State
                    updatePlaybackState(currentStatus.equals("ON", ignoreCase = true))

                    runOnMain(UpdateFloatingOverlayAction(this))

                    var shouldVibrate = false
                    // On the first snapshot after a connect, isFirstLoad is cleared and the
                    // notification stopwatch is resynced if the pump is already ON. Master devices
                    // never vibrate; crew devices vibrate on later status changes, or on power
                    // changes while ON.
                    if (isMaster || isFirstLoad) {
                        if (isFirstLoad) {
                            isFirstLoad = false
                            // SINKRONISASI DURASI SINGKRONISASI BERJALAN PERTAMA KALI:
                            if (currentStatus.equals("ON", ignoreCase = true)) {
                                startNotifStopwatch()
                            }
                        }
                    } else {
                        // Memicu getaran HANYA UNTUK CREW (Slave) ketika ada perubahan status (Mulai/Matikan) atau daya
                        if (currentStatus != oldStatus) {
                            shouldVibrate = true
                        } else if (currentStatus.equals("ON", ignoreCase = true) && currentPower != oldPower) {
                            shouldVibrate = true
                        }
                    }

                    if (shouldVibrate) {
                        vibratePhone()
                    }

                    // Perbarui konten notifikasi di background secara real-time
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                    // Refreshes the same persistent notification after every processed snapshot,
                    // so its text and buttons match the new state.
                    notificationManager.notify(NOTIFICATION_ID, buildPersistentNotification())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the foreground notification from registeredRoomId, currentStatus, currentPower and
     * isMaster. It is rebuilt on each command, each snapshot and each stopwatch tick.
     */
    private fun buildPersistentNotification(): Notification {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The channel is created on every build. Creating a channel that already exists with the
        // same ID does not change its importance, so IMPORTANCE_LOW applies only when it is first
        // created.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Layanan Airman Latar Belakang",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notifikasi status pompa Airman yang tidak dapat ditutup secara manual."
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)

        // Fungsi PendingIntent untuk button aksi
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

        // Request codes 1, 2, 4 and 0 differ, so each button keeps its own PendingIntent. Each
        // button re-enters onStartCommand with just an action.
        val startIntent = Intent(this, AirmanForegroundService::class.java).apply { action = ACTION_TOGGLE_ON }
        val startPendingIntent = PendingIntent.getService(this, 1, startIntent, pendingFlags)

        val stopIntent = Intent(this, AirmanForegroundService::class.java).apply { action = ACTION_TOGGLE_OFF }
        val stopPendingIntent = PendingIntent.getService(this, 2, stopIntent, pendingFlags)

        val exitIntent = Intent(this, AirmanForegroundService::class.java).apply { action = ACTION_STOP_SERVICE }
        val exitPendingIntent = PendingIntent.getService(this, 4, exitIntent, pendingFlags)

        val openActivityIntent = Intent(this, MainActivity::class.java)
        val openActivityPendingIntent = PendingIntent.getActivity(this, 0, openActivityIntent, pendingFlags)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openActivityPendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        val cleanRoomId = registeredRoomId.replace("_", " ").replace("-", " ").uppercase()
        builder.setContentTitle(cleanRoomId)

        // Shows text such as "ON (80%) | Durasi: 02:05" while ON, otherwise text such as "POMPA:
        // OFF" or "POMPA: MATIKAN".
        if (currentStatus.equals("ON", ignoreCase = true)) {
            val duration = getFormattedDuration()
            builder.setContentText("ON ($currentPower%) | Durasi: $duration")
        } else {
            builder.setContentText("POMPA: $currentStatus")
        }

        // Hanya operator (Master) yang bisa melihat & mengoperasikan tombol Mulai/Matikan
        if (isMaster) {
            // Action order sets the indices used below: 0 is MULAI, 1 is MATIKAN, 2 is EXIT.
            builder.addAction(android.R.drawable.ic_media_play, "MULAI", startPendingIntent)
            builder.addAction(android.R.drawable.ic_media_pause, "MATIKAN", stopPendingIntent)
            builder.addAction(android.R.drawable.ic_delete, "EXIT", exitPendingIntent)
        } else {
            builder.addAction(android.R.drawable.ic_delete, "EXIT", exitPendingIntent)
        }

        // Terapkan MediaStyle Notifikasi
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)

        // Pilih indeks compact action khusus untuk Operator (Master)
        if (isMaster) {
            // Shows MULAI and MATIKAN in the collapsed media view. Crew devices have only EXIT and
            // set no compact indices.
            mediaStyle.setShowActionsInCompactView(0, 1)
        }

        builder.setStyle(mediaStyle)

        return builder.build()
    }

    /**
     * Undoes everything started in onCreate and onStartCommand. Any exception stops the remaining
     * steps and is only printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        android.util.Log.d("AirmanService", "Service Destroyed")
        try {
            // 1. Hentikan pemutaran suara sunyi AudioTrack (mencegah memory leak)
            stopSilentAudioLoop()

            // 2. Release WakeLock untuk menghemat baterai perangkat
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                android.util.Log.d("AirmanService", "WakeLock released.")
            }

            // 3. Bersihkan stopwatch overlay & animasi kedip (mencegah memory leak)
            stopFloatingStopwatch()
            stopNotifStopwatch()
            blinkAnimator?.cancel()
            emergencyResetHandler.removeCallbacks(resetRunnable)

            // 4. Putuskan Listener Firestore
            firestoreListener?.remove()

            // 5. Lepaskan MediaSession
            mediaSession?.isActive = false
            mediaSession?.release()
            stopSound()

            // 6. Hapus Overlay dari Window Manager
            if (floatingView != null) {
                // removeView needs the same view instance that was added. Nulling it afterwards
                // lets a new service instance show the overlay again.
                windowManager?.removeView(floatingView)
                floatingView = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Elapsed time since floatingPumpOnSince as mm:ss, or hh:mm:ss once an hour passes. For
     * example, 125 s gives "02:05" and 3725 s gives "01:02:05". A start in the future clamps to
     * "00:00", and a missing or unparsable timestamp gives "--:--".
     */
    private fun getFormattedDuration(): String {
        val timestampStr = floatingPumpOnSince ?: return "--:--"
        try {
            val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            format.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val startTime = format.parse(timestampStr)?.time ?: 0L
            if (startTime > 0) {
                val now = System.currentTimeMillis()
                var diffInSeconds = (now - startTime) / 1000
                if (diffInSeconds < 0) diffInSeconds = 0

                val hours = diffInSeconds / 3600
                val minutes = (diffInSeconds % 3600) / 60
                val seconds = diffInSeconds % 60

                return if (hours > 0) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%02d:%02d", minutes, seconds)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "--:--"
    }

    /**
     * Starts a once-per-second notification refresh on master devices only. It always stops an
     * earlier loop first, so two loops never run together.
     */
    private fun startNotifStopwatch() {
        stopNotifStopwatch()
        if (!isMaster) return
        notifStopwatchRunnable = object : Runnable {
            override fun run() {
                // The loop reposts itself only while the status is ON, so it ends on its own at
                // the first tick after the status changes.
                if (currentStatus.equals("ON", ignoreCase = true)) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                    notificationManager.notify(NOTIFICATION_ID, buildPersistentNotification())
                    notifStopwatchHandler.postDelayed(this, 1000)
                }
            }
        }
        notifStopwatchRunnable?.let { notifStopwatchHandler.post(it) }
    }

    /**
     * Removes the pending tick and clears it. Calling it when no loop is running does nothing.
     */
    private fun stopNotifStopwatch() {
        notifStopwatchRunnable?.let { notifStopwatchHandler.removeCallbacks(it) }
        notifStopwatchRunnable = null
    }

    /**
     * Uses VibratorManager's default vibrator from API 31 and the older Vibrator service below
     * that. Failures are only logged.
     */
    private fun vibratePhone() {
        try {
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            }

            // Timings alternate off and on starting with off: three 1000 ms buzzes and a final 500
            // ms buzz, separated by 500 ms pauses. The -1 repeat index plays the pattern once.
            val pattern = longArrayOf(0, 1000, 500, 1000, 500, 1000, 500, 500)
            val vibrationEffect = android.os.VibrationEffect.createWaveform(pattern, -1)
            vibrator.vibrate(vibrationEffect)
        } catch (e: Exception) {
            android.util.Log.e("AirmanService", "Gagal memicu getaran: ${e.message}")
        }
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
