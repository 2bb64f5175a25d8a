// Stand-in for Google Play services' Task API, written from the app's own calls: the stand-in
// Firestore finishes its work at once, so a Task is handed out complete, and its listeners run
// on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }

    // The in-memory database has no failing writes or reads.
    fun addOnFailureListener(listener: OnFailureListener): Task<T> = this
}
