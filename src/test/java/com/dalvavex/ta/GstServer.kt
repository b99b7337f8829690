package com.dalvavex.ta

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.robolectric.Shadows.shadowOf

/**
 * Stands for the GST server on loopback: 404 under /missing/, else [body]; keeps the last
 * Authorization and Cookie. A proxy setting sends the app's own host, gst-app.example, here too.
 */
class GstServer : AutoCloseable {
    val body = "%PDF-1.4 ledger".toByteArray()
    @Volatile var authorization: String? = null
    @Volatile var cookie: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            cookie = exchange.requestHeaders.getFirst("Cookie")
            val missing = exchange.requestURI.path.startsWith("/missing/")
            exchange.sendResponseHeaders(if (missing) 404 else 200, if (missing) -1 else body.size.toLong())
            if (!missing) exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

    private val proxies = ProxySelector.getDefault()

    init {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                listOf(if (uri.host == "gst-app.example") Proxy(Proxy.Type.HTTP, server.address) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {}
        })
    }

    /** A URL on another host than the app's. */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** A URL on the app's own host. */
    fun appUrl(path: String) = "http://gst-app.example$path"

    override fun close() {
        ProxySelector.setDefault(proxies)
        server.stop(0)
    }
}

/** Waits until a download thread hands its result to the main looper, then runs it. */
fun awaitMainLooper() {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 10_000
    while (looper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
    looper.idle()
}
