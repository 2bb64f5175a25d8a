/*
 * An OkHttp callback that only logs the outcome of a POST, tagged with the request path.
 */
package com.example.airman_operator

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class HttpActionCallback internal constructor(private val path: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("AirmanService", "Gagal mengirim POST ke $path: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // `use` closes the response body on both branches, which OkHttp needs in order to release
        // the connection.
        response.use {
            if (response.isSuccessful) {
                Log.d("AirmanService", "POST ke $path berhasil: ${response.code}")
            } else {
                Log.e("AirmanService", "POST ke $path gagal: ${response.code}")
            }
        }
    }
}
