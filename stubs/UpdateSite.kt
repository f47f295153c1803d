/*
 * STAND-IN for the app's update site (https://photoframe.example), for runs under Robolectric;
 * not part of the app. A small local HTTP server, reached through HttpsRouting, serving
 * version.json for one release and its package, with the package's sha256 computed from the very
 * bytes it serves.
 */
package com.norralix.daliphotoframe.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest

object UpdateSite {

    private const val HOST = "photoframe.example"
    private var server: HttpServer? = null
    private var manifest = "{}"
    private var apk = ByteArray(0)

    /**
     * Publishes release [versionName] ([versionCode]) as [packageBytes], with [notes] by language.
     * [apkUrl] and [sha256] replace the package's own address and hash, to publish a broken release.
     */
    @Synchronized
    fun publish(versionCode: Int, versionName: String, packageBytes: ByteArray, notes: Map<String, String>,
                apkUrl: String = "https://$HOST/DaliPhotoFrame-$versionName.apk", sha256: String? = null) {
        apk = packageBytes
        val hash = MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }
        manifest = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("apk", apkUrl).put("sha256", sha256 ?: hash).put("notes", JSONObject(notes)).toString()
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = synchronized(this@UpdateSite) {
                    when {
                        exchange.requestURI.path == "/version.json" -> manifest.toByteArray()
                        exchange.requestURI.path.endsWith(".apk") -> apk
                        else -> null
                    }
                }
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let { out.write(it) } }
            }
            start()
        }
        server = running
        HttpsRouting.route(HOST, running.address.port)
    }

    /** Takes the site off the network again. */
    fun close() = HttpsRouting.unroute(HOST)
}
