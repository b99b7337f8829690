package com.dalvavex.ta

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/** Stands for the GST server on loopback: 404 under /missing/, else [body]; keeps the last Authorization. */
class GstServer : AutoCloseable {
    val body = "%PDF-1.4 ledger".toByteArray()
    @Volatile var authorization: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            val missing = exchange.requestURI.path.startsWith("/missing/")
            exchange.sendResponseHeaders(if (missing) 404 else 200, if (missing) -1 else body.size.toLong())
            if (!missing) exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Waits until a download thread hands its result to the main looper, then runs it. */
fun awaitMainLooper() {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 10_000
    while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
    looper.idle()
}
