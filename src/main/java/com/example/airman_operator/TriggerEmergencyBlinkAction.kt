/*
 * Wraps the service's triggerEmergencyBlink call as a no-argument function object.
 */
package com.example.airman_operator

internal class TriggerEmergencyBlinkAction(private val service: AirmanForegroundService) : () -> Unit {
    override fun invoke() {
        service.triggerEmergencyBlink()
    }
}
