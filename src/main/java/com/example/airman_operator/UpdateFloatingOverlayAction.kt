/*
 * Wraps the service's updateFloatingOverlayUI call as a no-argument function object.
 */
package com.example.airman_operator

internal class UpdateFloatingOverlayAction(private val service: AirmanForegroundService) : () -> Unit {
    override fun invoke() {
        service.updateFloatingOverlayUI()
    }
}
