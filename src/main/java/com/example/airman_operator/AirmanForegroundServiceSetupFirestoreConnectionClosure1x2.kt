package com.example.airman_operator

internal class AirmanForegroundServiceSetupFirestoreConnectionClosure1x2(private val service: AirmanForegroundService) : () -> Unit {
    override fun invoke() {
        service.triggerBlinkAnimation()
    }
}
