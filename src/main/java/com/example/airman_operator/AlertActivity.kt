/*
 * Shows a full-screen pump alert that turns the screen on and appears over the lock screen. It
 * reads the alert's type, title, body and power from the launching Intent, and missing values fall
 * back to defaults. It fills the views, then picks a status label, a vibration mode and, for
 * emergencies only, a flashing background. The `vibrator` and `backgroundAnimator` fields are
 * shared state: `stopVibration` clears both, and it runs before each new vibration, on OK and in
 * `onDestroy`. Because of that, the flashing must start after the vibration.
 */
package com.example.airman_operator

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AlertActivity : AppCompatActivity() {

    /**
     * Holds the vibrator that is running now, so `stopVibration` can cancel it; it is null when
     * nothing is vibrating.
     */
    private var vibrator: Vibrator? = null
    /**
     * Set only for the emergency type; it runs forever until `stopVibration` cancels it.
     */
    private var backgroundAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // PENTING: Hidupkan layar & tembus layar kunci!
        setupLockScreenFlags()

        setContentView(R.layout.activity_alert)

        // Ambil data dari Intent
        val roomId = intent.getStringExtra("roomId")
        // A missing "type" extra is treated as a pump-on alert, not as the generic case.
        val type = intent.getStringExtra("type") ?: "POMPA_ON"
        val title = intent.getStringExtra("title") ?: "Pemberitahuan Airman"
        val body = intent.getStringExtra("body") ?: "Status pompa berubah"
        val power = intent.getStringExtra("power") ?: "100"

        // Hubungkan dengan View di XML
        val tvTitle = findViewById<TextView>(R.id.tv_alert_title)
        val tvBody = findViewById<TextView>(R.id.tv_alert_body)
        val tvStatusLabel = findViewById<TextView>(R.id.tv_alert_status_label)
        val tvPower = findViewById<TextView>(R.id.tv_alert_power)
        val btnOk = findViewById<Button>(R.id.btn_alert_ok)

        tvTitle.text = title
        tvBody.text = body
        // With no "power" extra this shows "DAYA: 100%".
        tvPower.text = "DAYA: $power%"

        // Set tata letak dan warna sesuai tipe notifikasi
        when (type) {
            "POMPA_OFF" -> {
                tvStatusLabel.text = "🔴 POMPA DIMATIKAN 🔴"
                tvStatusLabel.setTextColor(Color.GRAY)
                startVibration(false)
                tvPower.visibility = View.GONE
            }
            "POMPA_ON" -> {
                tvStatusLabel.text = "🟢 POMPA DIHIDUPKAN 🟢"
                tvStatusLabel.setTextColor(Color.GREEN)
                startVibration(false)
                tvPower.visibility = View.VISIBLE
            }
            "MATIKAN_AIRMAN" -> {
                tvStatusLabel.text = "🚨 ALARM DARURAT 🚨"
                tvStatusLabel.setTextColor(Color.RED)
                startVibration(true) // Dering darurat pola panjang
                // This must run after `startVibration(true)`. `startVibration` first calls
                // `stopVibration`, which also cancels `backgroundAnimator`, so in the reverse
                // order the flashing would stop at once.
                startFlashingBackground()
                tvPower.visibility = View.VISIBLE
            }
            else -> {
                // Unknown types keep the label's layout colour, vibrate once and hide the power
                // line.
                tvStatusLabel.text = "NOTIFIKASI"
                startVibration(false)
                tvPower.visibility = View.GONE
            }
        }

        // Klik OK untuk menutup notifikasi & matikan getaran
        btnOk.setOnClickListener {
            // This also cancels the flashing animator, because `stopVibration` stops both.
            stopVibration()
            finish()
        }
    }

    // Fungsi agar layar menyala & menimpa layar kunci
    private fun setupLockScreenFlags() {
        // From API 27 the activity's own lock-screen methods are used; older versions fall back to
        // window flags. Note that FLAG_KEEP_SCREEN_ON is set only on the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // With a secure lock the user still has to authenticate to dismiss the keyguard; the
            // null callback means the result is not observed.
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Sembunyikan navigation bar agar nuansa fullscreen alarm mulus
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    // Fungsi getaran perangkat ponsel
    private fun startVibration(isLooping: Boolean) {
        // If the vibrator cannot be obtained or used, the error is only logged and the alert
        // screen still works without vibration.
        try {
            // Cancels any earlier pattern so two vibrations never overlap. As a side effect it
            // also cancels `backgroundAnimator`.
            stopVibration()

            // From API 31 the default vibrator comes from VibratorManager; earlier versions use
            // the older VIBRATOR_SERVICE.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            vibrator?.let { v ->
                if (isLooping) {
                    // Dering emergency: Dered (500ms), Jeda (500ms)
                    val pattern = longArrayOf(0, 500, 500)
                    // Repeat index 0 loops the whole waveform (0 ms delay, 500 ms on, 500 ms off)
                    // until `cancel()` is called.
                    val effect = VibrationEffect.createWaveform(pattern, 0)
                    v.vibrate(effect)
                } else {
                    // Getaran tunggal pendek untuk notifikasi rutin
                    val effect = VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)
                    v.vibrate(effect)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing harmful when nothing is running, since both fields are null-checked, so it can
     * be called repeatedly from OK, from `onDestroy` and from `startVibration`.
     */
    private fun stopVibration() {
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        vibrator = null
        backgroundAnimator?.cancel()
    }

    // Animasi kedip merah pada latar belakang layar
    private fun startFlashingBackground() {
        // The listener below captures this view and recolours it on every animation frame.
        val rootLayout = findViewById<View>(R.id.layout_alert_root)
        val colorFrom = Color.parseColor("#450A0A") // Merah gelap
        val colorTo = Color.parseColor("#000000")   // Hitam pekat

        // ArgbEvaluator blends each colour channel. With REVERSE and INFINITE the background fades
        // from dark red to black over 800 ms and then back, a 1.6 s cycle.
        backgroundAnimator = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { animator ->
                rootLayout.setBackgroundColor(animator.animatedValue as Int)
            }
            start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the looping vibration and the infinite animator when the activity closes any other
        // way, such as Back or being finished by the system.
        stopVibration()
    }
}
