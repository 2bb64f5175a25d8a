/*
 * Lets the user drag the overlay window and opens MainActivity when it is tapped. ACTION_DOWN
 * records the window position and finger position, and ACTION_MOVE shifts the shared layout params
 * by the finger's offset and pushes them to the service's WindowManager. ACTION_UP treats the
 * gesture as a tap only if the finger never moved more than 10 px on either axis.
 */
package com.example.airman_operator

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

class FloatingOverlayTouchListener internal constructor(
    private val params: WindowManager.LayoutParams,
    private val service: AirmanForegroundService
) : View.OnTouchListener {
    /**
     * The window position at ACTION_DOWN; each move adds the finger offset to this value rather
     * than to the current position, so errors do not build up.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isClick = false

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                isClick = true
                // Returning true on DOWN is what makes the view receive the MOVE and UP events
                // that follow.
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (isClick) {
                    // Buka aplikasi utama saat di-tap
                    val launchIntent = Intent(service, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    service.startActivity(launchIntent)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = (event.rawX - initialTouchX).toInt()
                val deltaY = (event.rawY - initialTouchY).toInt()
                
                params.x = initialX + deltaX
                params.y = initialY + deltaY

                // If `service.windowManager` is null, the params still change but the window does
                // not move.
                service.windowManager?.updateViewLayout(service.floatingView, params)
                
                // For example, a 6 px drift still counts as a tap, while 11 px on either axis
                // turns the gesture into a drag. Once cleared, the flag stays false until the next
                // ACTION_DOWN.
                if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                    isClick = false
                }
                return true
            }
            else -> return false
        }
    }
}
