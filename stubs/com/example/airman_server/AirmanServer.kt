// Stand-in for the Airman server, which does not exist here, written from the app's own calls:
// the JDK's HTTP server on loopback, on a port chosen when it starts. POST /api/rooms/kill-engine
// sets a new killTriggered on rooms/{roomId} through the Firestore stand-in of the same process.
package com.example.airman_server

import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AirmanServer {
    // Returns the server's base URL, for MainActivity.activeServerUrl.
    fun start(): String {
        val loopback = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/api/rooms/kill-engine") { exchange ->
            val roomId = JSONObject(exchange.requestBody.reader().readText()).getString("roomId")
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            FirebaseFirestore.getInstance().collection("rooms").document(roomId)
                .update(mapOf("killTriggered" to sdf.format(Date())))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        return "http://${loopback.hostAddress}:${server.address.port}"
    }
}
