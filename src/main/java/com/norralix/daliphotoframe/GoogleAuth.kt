package com.norralix.daliphotoframe

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Autorización OAuth propia para leer fotos del usuario de Google Photos
 * (Picker API).
 *
 * - Flujo authorization code + PKCE. La redirección llega a un servidor local
 *   en loopback abierto solo durante el inicio de sesión.
 * - El refresh-token vive en SharedPreferences privadas junto con el access
 *   token renovado bajo demanda.
 */
object GoogleAuth {

    private const val PICKER_SCOPE = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly"

    private const val AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth"
    private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
    private const val REVOKE_URL = "https://oauth2.googleapis.com/revoke"
    private const val SCOPES = PICKER_SCOPE
    private const val PREFS = "google_auth"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EMAIL = "email"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_EXPIRES_AT = "access_expires_at"
    private const val TAG = "GoogleAuth"
    private const val LOGIN_TIMEOUT_MS = 600_000

    // Credenciales del cliente OAuth (vacías = sin configurar).
    private const val CLIENT_ID = ""
    private const val CLIENT_SECRET = ""

    /** El botón "Conectar con Google" solo se habilita si hay client id. */
    val isConfigured: Boolean get() = CLIENT_ID.isNotBlank()

    fun isConnected(context: Context): Boolean =
        prefs(context).getString(KEY_REFRESH, null) != null

    fun accountEmail(context: Context): String? =
        prefs(context).getString(KEY_EMAIL, null)

    /** Servidor local del inicio de sesión en curso. */
    private var loginServer: ServerSocket? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Comienza el inicio de sesión. Abre un servidor local en loopback
     * (puerto efímero) que recibe la redirección de Google; si no llega en
     * 10 min, la espera expira y el servidor se cierra.
     *
     * Devuelve la URL de autorización de Google que hay que abrir en el
     * navegador. El resultado llega después vía [onResult] en el hilo de UI:
     * `null` si la cuenta quedó conectada, o la descripción del error.
     */
    fun startLogin(context: Context, onResult: (error: String?) -> Unit): Uri {
        cancelLogin()
        val app = context.applicationContext

        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        server.soTimeout = LOGIN_TIMEOUT_MS
        loginServer = server
        val redirectUri = "http://127.0.0.1:${server.localPort}"

        val verifier = randomToken(48)
        val challenge = base64Url(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8))
        )
        val state = randomToken(16)

        Thread({
            var redirectError: String? = null
            try {
                val code = waitForRedirect(server, state, app)
                exchangeCode(app, code, verifier, redirectUri)
            } catch (e: SocketTimeoutException) {
                // Nadie ha vuelto en todo el plazo: timeout.
                redirectError = app.getString(R.string.google_login_timeout)
            } catch (e: Exception) {
                // Servidor cerrado por cancelLogin(): no es un error.
                if (!server.isClosed || loginServer == server) {
                    Log.w(TAG, "Inicio de sesión fallido", e)
                    redirectError = e.message ?: e.toString()
                }
            } finally {
                runCatching { server.close() }
            }
            if (loginServer == server) {
                loginServer = null
                val error = redirectError
                main.post { onResult(error) }
            }
        }, "google-login").start()

        return Uri.parse(AUTH_URL).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", SCOPES)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .appendQueryParameter("access_type", "offline") // refresh-token
            .appendQueryParameter("prompt", "consent")      // garantiza el refresh-token
            .build()
    }

    /**
     * Se cancela un inicio de sesión pendiente: se cierra el servidor (abortando
     * la escucha) y el hilo termina sin llamar a onResult.
     */
    fun cancelLogin() {
        val server = loginServer
        loginServer = null
        runCatching { server?.close() }
    }

    /**
     * Acepta conexiones en [server] hasta que una de ellas entregue el resultado
     * de la autorización, al que responde con la página de resultado. Devuelve
     * el `code` o lanza una excepción con la causa. Las peticiones sin `code`
     * ni `error` (favicon, sondas…) reciben un 404 y se sigue esperando.
     */
    private fun waitForRedirect(server: ServerSocket, expectedState: String, context: Context): String {
        while (true) {
            val conn = server.accept()
            conn.use {
                val reader = BufferedReader(InputStreamReader(conn.getInputStream(), Charsets.UTF_8))
                val requestLine = reader.readLine() ?: return@use
                // "GET <target> HTTP/1.1" → la referencia lleva los parámetros de la redirección.
                val target = requestLine.split(' ').getOrNull(1) ?: return@use
                val uri = Uri.parse("http://127.0.0.1$target")
                val code = uri.getQueryParameter("code")
                val error = uri.getQueryParameter("error")
                if (code == null && error == null) {
                    respond(conn.getOutputStream(), 404, "")
                    return@use
                }
                val success = code != null && uri.getQueryParameter("state") == expectedState
                respond(conn.getOutputStream(), 200, resultPage(context, success))
                if (!success) throw IOException(error ?: "state no coincide")
                return code!!
            }
        }
    }

    /**
     * Escribe [html] como respuesta HTTP/1.1 mínima con código [status] en
     * [out], sin cerrar el flujo.
     */
    private fun respond(out: OutputStream, status: Int, html: String) {
        val body = html.toByteArray(Charsets.UTF_8)
        out.write(
            (
                "HTTP/1.1 $status OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                    "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                ).toByteArray(Charsets.UTF_8)
        )
        out.write(body)
        out.flush()
    }

    /**
     * Página de resultado: de éxito o de error, según [success], con un enlace
     * intent:// para volver a la app.
     */
    private fun resultPage(context: Context, success: Boolean): String {
        val message = context.getString(if (success) R.string.google_login_page_ok else R.string.google_login_page_error)
        val backTo = context.getString(R.string.google_login_page_back)
        val app = "intent://google-photos#Intent;scheme=daliphotoframe;" +
            "package=${context.packageName};end"
        return """<!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <title>DaliPhotoFrame</title></head>
            <body style="font-family:sans-serif;text-align:center;padding:48px 16px">
            <h2>$message</h2><p><a href="$app" style="font-size:20px">$backTo</a></p></body></html>"""
    }

    /**
     * Canjea el `code` por el token de actualización + el email, y los guarda en SharedPreferences privadas.
     * Lanza una excepción si no llega el refresh token o si el usuario no concedió el permiso de Picker.
     */
    private fun exchangeCode(context: Context, code: String, verifier: String, redirectUri: String) {
        val tokens = postForm(
            TOKEN_URL,
            mapOf(
                "code" to code,
                "client_id" to CLIENT_ID,
                "client_secret" to CLIENT_SECRET,
                "redirect_uri" to redirectUri, // http://127.0.0.1:<puerto efímero> (servidor de bucle)
                "grant_type" to "authorization_code",
                "code_verifier" to verifier
            )
        )
        val refreshToken = tokens.optString("refresh_token")
        if (refreshToken.isEmpty()) {
            throw IOException("Google no devolvió refresh_token")
        }
        // Si falta el permiso de Picker, se revoca el token en segundo plano y se informa del error.
        Log.i(TAG, "Permisos concedidos: ${tokens.optString("scope")}")
        val grantedScope = tokens.optString("scope")
        if (!grantedScope.split(' ').contains(PICKER_SCOPE)) {
            Thread {
                runCatching { postForm(REVOKE_URL, mapOf("token" to refreshToken)) }
            }.start()
            throw IOException(context.getString(R.string.google_scope_missing))
        }
        prefs(context).edit()
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_EMAIL, emailFromIdToken(tokens.optString("id_token")))
            .apply()
        saveAccessToken(context, tokens)
    }

    /**
     * Token de acceso actual, se actualiza automáticamente con el refresh token si está a punto de expirar.
     * Lanza NotConnectedException si no hay cuenta conectada o se revocó.
     */
    @Synchronized
    fun accessToken(context: Context): String {
        val prefs = prefs(context)
        val cached = prefs.getString(KEY_ACCESS, null)
        if (cached != null && System.currentTimeMillis() < prefs.getLong(KEY_EXPIRES_AT, 0L)) {
            return cached
        }
        val refreshToken = prefs.getString(KEY_REFRESH, null) ?: throw NotConnectedException()
        val tokens = try {
            postForm(
                TOKEN_URL,
                mapOf(
                    "client_id" to CLIENT_ID,
                    "client_secret" to CLIENT_SECRET,
                    "refresh_token" to refreshToken,
                    "grant_type" to "refresh_token"
                )
            )
        } catch (e: HttpException) {
            // El token de actualización ya no sirve: se limpia y hay que volver a conectar.
            if (e.code == 400 || e.code == 401) {
                clear(context)
                throw NotConnectedException()
            }
            throw e
        }
        return saveAccessToken(context, tokens)
    }

    private fun saveAccessToken(context: Context, tokens: JSONObject): String {
        val accessToken = tokens.getString(KEY_ACCESS)
        val ttl = tokens.optLong("expires_in", 3600L)
        // Margen de 60 s para no caer justo en el vencimiento.
        prefs(context).edit()
            .putString(KEY_ACCESS, accessToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + (ttl - 60L) * 1000L)
            .apply()
        return accessToken
    }

    /** Desconecta de la cuenta y revoca el token en segundo plano. */
    fun disconnect(context: Context) {
        val refreshToken = prefs(context).getString(KEY_REFRESH, null)
        clear(context)
        if (refreshToken != null) {
            Thread {
                runCatching { postForm(REVOKE_URL, mapOf("token" to refreshToken)) }
            }.start()
        }
    }

    private fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * El email está en el payload de id_token, sin verificar firma:
     * se obtuvo directamente del punto terminal https de Google en este mismo intercambio.
     */
    private fun emailFromIdToken(idToken: String): String? = runCatching {
        val payload = idToken.split('.')[1]
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        JSONObject(json).optString("email").ifEmpty { null }
    }.getOrNull()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val random = SecureRandom()

    private fun randomToken(bytes: Int) = ByteArray(bytes).also(random::nextBytes).let(::base64Url)

    private fun base64Url(data: ByteArray) =
        Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Envía [params] como formulario POST; lanza un HttpException con el código y el cuerpo si la respuesta es un error. */
    private fun postForm(url: String, params: Map<String, String>): JSONObject {
        val body = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        return readJson(connection)
    }

    /** Lee la respuesta JSON de [connection] y lanza un HttpException en caso de error. */
    fun readJson(connection: HttpURLConnection): JSONObject {
        try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { reader -> reader.readText() }
            }.orEmpty()
            if (code !in 200..299) throw HttpException(code, raw)
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        } finally {
            connection.disconnect()
        }
    }

    /** No hay cuenta conectada o el refresh token ya no es válido. */
    class NotConnectedException : IOException("No hay cuenta de Google conectada")

    /** Respuesta HTTP de error, con su código y su cuerpo. */
    class HttpException(val code: Int, val body: String) :
        IOException("HTTP $code: ${shortMessage(body)}") {

        /**
         * `reason` del primer elemento de `error.details`, o `null` si la
         * respuesta no lo incluye.
         */
        val reason: String?
            get() = runCatching {
                JSONObject(body).getJSONObject("error")
                    .getJSONArray("details").getJSONObject(0).optString("reason")
            }.getOrNull()

        private companion object {
            /** Mensaje de error legible del cuerpo JSON o, si no lo hay, sus primeros 200 caracteres. */
            fun shortMessage(body: String): String {
                val parsed = runCatching {
                    val json = JSONObject(body)
                    json.optJSONObject("error")?.optString("message")?.ifEmpty { null }
                        ?: json.optString("error_description").ifEmpty { null }
                        ?: json.optString("error")
                }.getOrNull()
                return parsed?.ifEmpty { null } ?: body.take(200)
            }
        }
    }
}
