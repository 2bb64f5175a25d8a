/*
 * Restores the given view to full opacity when the animator it listens to ends or is cancelled, so
 * an interrupted blink never leaves the view half-transparent.
 */
package com.example.airman_operator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class BlinkAlphaResetListener internal constructor(private val layoutCapsule: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        layoutCapsule.alpha = 1f
    }
    override fun onAnimationCancel(animation: Animator) {
        layoutCapsule.alpha = 1f
    }
}
