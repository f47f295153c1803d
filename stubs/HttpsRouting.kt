/*
 * For runs under Robolectric; not part of the app. Sends the app's fixed https addresses to the
 * local stand-in servers (GoogleServers, UpdateSite) without touching the app's code: a
 * URLStreamHandlerFactory, installed once per JVM, opens https://HOST/PATH as plain
 * http://127.0.0.1:PORT/PATH for every host routed here. The routes live in system properties, so
 * they outlast the Robolectric sandbox that installed the factory.
 */
package com.norralix.daliphotoframe.stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object HttpsRouting {

    private const val PREFIX = "stubs.https.route."

    /** Routes https requests for [host] to the server on this machine at [port]. */
    fun route(host: String, port: Int) {
        System.setProperty(PREFIX + host, "127.0.0.1:$port")
        install()
    }

    /** Sends [host] nowhere again. */
    fun unroute(host: String) {
        System.clearProperty(PREFIX + host)
    }

    private fun install() {
        if (System.getProperty(PREFIX + "installed") != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    val target = System.getProperty(PREFIX + url.host) ?: throw IOException("No route to ${url.host} here")
                    return URL("http://$target${url.file}").openConnection()
                }
            }
        }
        System.setProperty(PREFIX + "installed", "true")
    }
}
