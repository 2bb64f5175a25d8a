package com.example.airman_operator

internal class AirmanForegroundServiceSetupFirestoreConnectionClosure1x3(private val service: AirmanForegroundService) : () -> Unit {
    override fun invoke() {
        service.updateFloatingOverlayUI()
    }
}
