/*
 * Shows the time elapsed since a UTC ISO-8601 timestamp in a TextView and re-posts itself on the
 * service's handler every second. The loop continues until this runnable is removed from that
 * handler.
 */
package com.example.airman_operator

import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FloatingStopwatchRunnable internal constructor(
    private val isoTimestamp: String,
    private val tvDuration: TextView,
    private val service: AirmanForegroundService
) : Runnable {
    override fun run() {
        try {
            // Parse ISO timestamp dengan milidetik dalam zona UTC
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(isoTimestamp)
            val startTime = date?.time ?: 0L
            
            // A null parse result becomes 0, which skips the update.
            if (startTime > 0) {
                val currentTime = System.currentTimeMillis()
                // A start time in the future is clamped to zero seconds.
                val diffSeconds = Math.max(0L, (currentTime - startTime) / 1000)
                
                val hours = diffSeconds / 3600
                val minutes = (diffSeconds % 3600) / 60
                val seconds = diffSeconds % 60
                
                // For example, 3725 s gives "01:02:05", while 125 s gives "02:05".
                val durationStr = if (hours > 0) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%02d:%02d", minutes, seconds)
                }
                tvDuration.text = durationStr
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Ulangi setiap 1 detik
        service.floatingStopwatchHandler.postDelayed(this, 1000)
    }
}
