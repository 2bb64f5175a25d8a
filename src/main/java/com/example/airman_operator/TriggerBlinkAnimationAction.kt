/*
 * Wraps the service's triggerBlinkAnimation call as a no-argument function object.
 */
package com.example.airman_operator

internal class TriggerBlinkAnimationAction(private val service: AirmanForegroundService) : () -> Unit {
    override fun invoke() {
        service.triggerBlinkAnimation()
    }
}
