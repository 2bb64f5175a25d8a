/*
 * A (Void?) -> Unit callback that only logs the pump state it was given.
 */
package com.example.airman_operator

import android.util.Log

internal class PumpStateUpdateListener(private val state: String) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Log.d("AirmanService", "Sukses mengubah status pompa ke $state di Firestore")
    }
}
