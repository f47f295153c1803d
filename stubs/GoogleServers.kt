/*
 * STAND-IN for Google's sign-in and Photos Picker servers (a sign-in service), for runs under
 * Robolectric; not part of the app. One small local HTTP server, reached through HttpsRouting at
 * the addresses GoogleAuth and GooglePhotosPicker use. It plays the authorization page (a redirect
 * back to the app's loopback address with a code), exchanges the code for tokens after checking the
 * PKCE verifier against the S256 challenge it was given, refreshes and revokes, and serves picker
 * sessions whose items are set once a pick is made (pick), lists them in pages and serves each
 * photo's bytes at its baseUrl, all to a valid bearer token.
 */
package com.norralix.daliphotoframe.stubs

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

object GoogleServers {

    /** The account the consent screen signs in. */
    var email = "frame.owner@example.com"
    /** The scopes the user grants; the Picker's unless a test takes it away. */
    var grantedScope = "openid https://www.googleapis.com/auth/photospicker.mediaitems.readonly"
    /** Makes the Picker API refuse the token for its scope, as Google does for a narrower grant. */
    var scopeInsufficient = false

    private class Login(val challenge: String, val method: String, val redirect: String)
    private class Session(val id: String, var items: List<Pair<String, ByteArray>>? = null, var createTimes: List<String> = emptyList())

    private val logins = HashMap<String, Login>()
    private val refreshTokens = HashSet<String>()
    private val accessTokens = HashSet<String>()
    private val sessions = LinkedHashMap<String, Session>()
    private val media = HashMap<String, ByteArray>()
    private var server: HttpServer? = null

    /** Starts the server once and routes Google's hosts to it. */
    @Synchronized
    fun start() {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> synchronized(this@GoogleServers) { handle(exchange) } }
            start()
        }
        server = running
        for (host in listOf("accounts.google.com", "oauth2.googleapis.com", "photospicker.googleapis.com",
            "lh3.googleusercontent.com", "photos.google.com")) HttpsRouting.route(host, running.address.port)
    }

    /** The user picks [photos] (bytes with their createTime) in the newest session's picker. */
    @Synchronized
    fun pick(photos: List<Pair<ByteArray, String>>) {
        val session = sessions.values.last()
        session.items = photos.map { (bytes, _) -> UUID.randomUUID().toString() to bytes }
        session.createTimes = photos.map { it.second }
        session.items!!.forEach { (id, bytes) -> media[id] = bytes }
    }

    /** Every token stops working, as after a revoke in the account's settings. */
    @Synchronized
    fun forgetTokens() {
        refreshTokens.clear()
        accessTokens.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val form = if (exchange.requestMethod == "POST") params(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            path == "/o/oauth2/v2/auth" -> authorize(exchange, query)
            path == "/token" -> token(exchange, form)
            path == "/revoke" -> {
                refreshTokens.remove(form["token"])
                reply(exchange, 200, "{}")
            }
            bearer !in accessTokens -> reply(exchange, 401, error(401, "Invalid Credentials", "UNAUTHENTICATED"))
            scopeInsufficient -> reply(exchange, 403, error(403, "Request had insufficient authentication scopes.", "ACCESS_TOKEN_SCOPE_INSUFFICIENT"))
            path == "/v1/sessions" && exchange.requestMethod == "POST" -> {
                val session = Session(UUID.randomUUID().toString()).also { sessions[it.id] = it }
                reply(exchange, 200, sessionJson(session).toString())
            }
            path.startsWith("/v1/sessions/") -> {
                val session = sessions[path.substringAfterLast('/')] ?: return reply(exchange, 404, error(404, "Not found", "NOT_FOUND"))
                if (exchange.requestMethod == "DELETE") {
                    sessions.remove(session.id)
                    reply(exchange, 200, "{}")
                } else reply(exchange, 200, sessionJson(session).toString())
            }
            path == "/v1/mediaItems" -> mediaItems(exchange, query)
            path.startsWith("/media/") -> {
                val bytes = media[path.removePrefix("/media/").substringBefore('=')] ?: return reply(exchange, 404, "")
                exchange.responseHeaders.add("Content-Type", "image/jpeg")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            else -> reply(exchange, 404, "")
        }
    }

    /** The consent screen, already accepted: back to the app's redirect with a code and the state. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val code = UUID.randomUUID().toString()
        logins[code] = Login(query["code_challenge"].orEmpty(), query["code_challenge_method"].orEmpty(), query["redirect_uri"].orEmpty())
        exchange.responseHeaders.add("Location", "${query["redirect_uri"]}/?code=$code&state=${query["state"]}")
        reply(exchange, 302, "")
    }

    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        val tokens = JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 3600)
        when (form["grant_type"]) {
            "authorization_code" -> {
                val login = logins.remove(form["code"])
                val verifier = form["code_verifier"].orEmpty().toByteArray()
                val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                if (login == null || login.method != "S256" || login.challenge != challenge || login.redirect != form["redirect_uri"]) {
                    return reply(exchange, 400, """{"error":"invalid_grant","error_description":"Bad code or verifier"}""")
                }
                val refresh = UUID.randomUUID().toString().also { refreshTokens += it }
                val claims = Base64.encodeToString(JSONObject().put("email", email).toString().toByteArray(),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                tokens.put("refresh_token", refresh).put("scope", grantedScope).put("id_token", "eyJhbGciOiJub25lIn0.$claims.")
            }
            "refresh_token" -> if (form["refresh_token"] !in refreshTokens) {
                return reply(exchange, 400, """{"error":"invalid_grant","error_description":"Token has been expired or revoked."}""")
            }
            else -> return reply(exchange, 400, """{"error":"unsupported_grant_type"}""")
        }
        accessTokens += tokens.getString("access_token")
        reply(exchange, 200, tokens.toString())
    }

    private fun sessionJson(session: Session) = JSONObject()
        .put("id", session.id)
        .put("pickerUri", "https://photos.google.com/picker/${session.id}")
        .put("pollingConfig", JSONObject().put("pollInterval", "1s").put("timeoutIn", "1800s"))
        .put("mediaItemsSet", session.items != null)

    /** The picked items of a session, [pageSize] at a time. */
    private fun mediaItems(exchange: HttpExchange, query: Map<String, String>) {
        val session = sessions[query["sessionId"]]
        val items = session?.items ?: return reply(exchange, 400, error(400, "Items not set", "FAILED_PRECONDITION"))
        val from = query["pageToken"]?.toIntOrNull() ?: 0
        val to = minOf(items.size, from + (query["pageSize"]?.toIntOrNull() ?: 25))
        val page = JSONArray()
        for (i in from until to) {
            page.put(JSONObject().put("id", items[i].first).put("createTime", session.createTimes[i]).put("type", "PHOTO")
                .put("mediaFile", JSONObject().put("baseUrl", "https://lh3.googleusercontent.com/media/${items[i].first}")
                    .put("mimeType", "image/jpeg")))
        }
        val json = JSONObject().put("mediaItems", page)
        if (to < items.size) json.put("nextPageToken", "$to")
        reply(exchange, 200, json.toString())
    }

    private fun error(code: Int, message: String, reason: String) = JSONObject().put("error", JSONObject()
        .put("code", code).put("message", message)
        .put("details", JSONArray().put(JSONObject().put("reason", reason)))).toString()

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
