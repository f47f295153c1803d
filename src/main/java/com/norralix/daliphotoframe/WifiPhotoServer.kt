/*
 * Runs a small HTTP server on the tablet so a phone's browser on the same local network can upload
 * photos into a private app folder. start binds a ServerSocket, and an accept thread hands each
 * connection to a pool of three workers. Each worker parses one request with readRequest, checks
 * its k query value against the stored token, and serves the page, the space JSON or an upload
 * through receive. receive streams the body to a .part file, checks that it decodes as an image,
 * renames it and answers, then posts the file uri to listeners on the main thread. The enabled
 * flag and the token live in private shared preferences, and every response closes the connection.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Mini servidor HTTP dentro del tablet para subir fotos desde el navegador del móvil.
 *
 * Las fotos que entran terminan en una carpeta privada de la app y se avisa a quien escucha con
 * la uri del archivo.
 *
 * Protección: el enlace lleva un llavero corto dentro (?k=). Sin ese llavero el servidor contesta
 * 403. No hay cifrado.
 */
object WifiPhotoServer {

    private const val TAG = "WifiPhotoServer"
    /**
     * Private preferences file that holds the enabled flag and the access token under the two keys
     * below.
     */
    private const val PREFS = "wifi_upload"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TOKEN = "token"

    /** Puerto preferido. Si está cogido se pide el que sea. */
    private const val PREFERRED_PORT = 8080

    /** Tamaño máximo que se acepta para una subida. */
    private const val MAX_UPLOAD_BYTES = 40L * 1024 * 1024

    /**
     * Null while stopped; isRunning and port read it, and stop clears it after closing so a later
     * start binds again.
     */
    private var server: ServerSocket? = null
    private var workers: ExecutorService? = null
    /**
     * A set, so the same lambda instance added twice is kept once.
     */
    private val listeners = mutableSetOf<(Uri) -> Unit>()

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by every start and read by worker threads in handle, receive and spaceJson, so it is
     * always set before a request can arrive.
     */
    private lateinit var appContext: Context

    /**
     * A socket closed anywhere other than stop also reads as not running, so start would replace
     * it.
     */
    val isRunning: Boolean
        get() = server != null && !server!!.isClosed

    /** Puerto en el que atiende ahora mismo, o el preferido si todavía no arrancó. */
    val port: Int
        get() = server?.localPort ?: PREFERRED_PORT

    /**
     * Defaults to false, so the server stays off until setEnabled(true) is called.
     */
    fun isEnabled(context: Context) = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (enabled) start(context) else stop()
    }

    /** Arranca solo si el ajuste sigue encendido. */
    fun startIfEnabled(context: Context) {
        if (isEnabled(context)) start(context)
    }

    /**
     * Shares the object lock with stop, so a start and a stop never interleave; the isRunning
     * check turns a second start into a no-op.
     */
    @Synchronized
    private fun start(context: Context) {
        if (isRunning) return
        // The application context outlives any screen, so this long-lived object does not keep a
        // shorter-lived context alive.
        appContext = context.applicationContext

        // El puerto preferido si está libre; si está ocupado, cualquiera.
        val socket = try {
            ServerSocket().apply {
                // Set before bind so the port can be bound again right after a restart, while old
                // connections are still closing.
                reuseAddress = true
                bind(InetSocketAddress(PREFERRED_PORT))
            }
        } catch (e: IOException) {
            // Port 0 lets the system pick any free port; port then reports it, so url always shows
            // the port actually in use.
            ServerSocket(0)
        }
        server = socket
        // Hasta tres conexiones atendidas a la vez.
        val pool = Executors.newFixedThreadPool(3).also { workers = it }

        // Loops until the socket closes; stop closes it, accept throws, the closed check skips the
        // log, and the thread ends.
        Thread({
            while (!socket.isClosed) {
                try {
                    val conn = socket.accept()
                    pool.execute { handle(conn) }
                } catch (e: IOException) {
                    if (!socket.isClosed) Log.w(TAG, "accept", e)
                }
            }
        }, "wifi-photo-server").start()

        Log.i(TAG, "Escuchando en el puerto ${socket.localPort}")
    }

    @Synchronized
    fun stop() {
        // Closing first makes accept fail so the accept thread exits; any error from close is
        // swallowed.
        runCatching { server?.close() }
        server = null
        // Running handlers are interrupted, and connections still queued are returned by
        // shutdownNow and dropped here.
        workers?.shutdownNow()
        workers = null
    }

    /** Se avisa con la uri local de cada foto recibida, desde el hilo principal. */
    fun addListener(listener: (Uri) -> Unit) { listeners += listener }

    /**
     * Only removes the listener if it is the same lambda instance that was added.
     */
    fun removeListener(listener: (Uri) -> Unit) { listeners -= listener }

    // --- Enlace y llavero ---

    fun token(context: Context): String =
        prefs(context).getString(KEY_TOKEN, null) ?: newToken(context)

    /**
     * Replaces the stored token, so any link built with the previous one now gets 403.
     */
    fun newToken(context: Context): String {
        val rnd = SecureRandom()
        // Sin caracteres confusos (0/o, 1/l/i).
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        // Ten picks from a 31-character alphabet give 31^10, about 8.2e14 possible tokens.
        val fresh = (1..10).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        prefs(context).edit().putString(KEY_TOKEN, fresh).apply()
        return fresh
    }

    /** La dirección completa que se escribe en el navegador del móvil, o null si no hay red local. */
    fun url(context: Context): String? {
        val ip = localIp() ?: return null
        // The token is read again here, so a token from newToken shows up in the next link.
        return "http://$ip:$port/?k=${token(context)}"
    }

    /**
     * La primera ip IPv4 privada del tablet, mirando antes las interfaces wlan que las demás.
     */
    fun localIp(): String? = runCatching {
        // sortedBy is stable, so wlan interfaces come first and the rest keep their order; any
        // failure while listing interfaces gives null.
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
            .flatMap { it.inetAddresses.toList() }
            .find { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()

    // --- Carpeta de las fotos recibidas ---

    fun folder(context: Context) = File(context.filesDir, "wifi_photos")

    /** Las fotos que ya entraron por wifi, ordenadas por fecha de modificación. */
    fun savedPhotos(context: Context): List<File> =
        folder(context).listFiles { file -> file.isFile && !file.name.endsWith(".part") }
            ?.sortedBy { it.lastModified() }
            .orEmpty()

    /** Borra del tablet los archivos de la carpeta de fotos recibidas por wifi. */
    fun deleteSavedPhotos(context: Context) {
        // Also removes .part files, which savedPhotos leaves out; if the folder does not exist,
        // listFiles gives null and nothing happens.
        folder(context).listFiles()?.forEach { it.delete() }
    }

    // --- Peticiones ---

    private fun handle(socket: Socket) {
        // use closes the socket after one request, which matches the Connection: close header in
        // send.
        socket.use {
            try {
                // A read that stalls for 30 seconds throws, and the catch below frees one of the
                // three workers.
                socket.soTimeout = 30_000
                // The body is later read from this same buffered stream, so body bytes buffered
                // past the header are not lost.
                val input = socket.getInputStream().buffered()
                // A missing or oversized header ends the connection without any response.
                val request = readRequest(input) ?: return
                val output = socket.getOutputStream()

                // The token is compared on every request, so a new token takes effect at once; a
                // missing k is null and never matches.
                val authorized = request.query["k"] == token(appContext)
                val acceptLanguage = request.headers["accept-language"]

                when {
                    request.method == "GET" && request.path == "/" -> if (authorized) {
                        send(output, 200, "text/html; charset=utf-8",
                            WifiUploadPage.html(token(appContext), acceptLanguage))
                    } else {
                        send(output, 403, "text/html; charset=utf-8",
                            WifiUploadPage.forbidden(acceptLanguage))
                    }

                    // El espacio que queda en el tablet.
                    request.method == "GET" && request.path == "/space" -> if (authorized) {
                        send(output, 200, "application/json", spaceJson())
                    } else {
                        send(output, 403, "application/json", "{\"ok\":false}")
                    }

                    request.method == "POST" && request.path == "/upload" -> if (authorized) {
                        receive(request, output)
                    } else {
                        send(output, 403, "application/json", "{\"ok\":false}")
                    }

                    else -> send(output, 404, "text/plain", "")
                }
            } catch (e: Exception) {
                // Un fallo en una petición solo se registra; el servidor sigue atendiendo.
                Log.w(TAG, "Petición fallida", e)
            }
        }
    }

    /**
     * Checks run in order: size (413), room (507), read, image check (415), then metadata, rename
     * and reply. An IOException here reaches handle's catch, and no response is sent.
     */
    private fun receive(request: Request, out: OutputStream) {
        val length = request.headers["content-length"]?.toLongOrNull()
        // A missing, zero or negative length, or one above 41943040 bytes, is refused; 41943041
        // already gets 413, which send labels Error.
        if (length == null || length <= 0 || length > MAX_UPLOAD_BYTES) {
            send(out, 413, "application/json", "{\"ok\":false}")
            return
        }

        // Si el tablet está lleno se contesta con un código propio (507), distinto del de una
        // foto demasiado grande.
        if (!StorageSpace.hasRoomFor(appContext, length)) {
            send(out, 507, "application/json", "{\"ok\":false,\"full\":true}")
            return
        }

        // For example, "image/PNG; charset=x" becomes png. The extension comes from the header,
        // not from the bytes, and any other or missing type gives jpg.
        val extension = when (request.headers["content-type"]?.substringBefore(';')?.trim()
            ?.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "jpg"
        }

        val dir = folder(appContext).apply { mkdirs() }
        // The millisecond time plus a random four-digit number keeps names apart when uploads
        // arrive at the same moment.
        val stem = "wifi_${System.currentTimeMillis()}_${(1000..9999).random()}"
        // savedPhotos skips the .part suffix, so a half-written file is never listed.
        val temp = File(dir, "$stem.part")

        // Se lee justo lo que anuncia la cabecera.
        temp.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            var remaining = length
            while (remaining > 0) {
                // Reading at most what is left keeps bytes beyond the announced length unread. For
                // 100000 bytes, the first read asks for up to 65536 and a later one for up to
                // 34464.
                val read = request.body.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) break
                output.write(buffer, 0, read)
                remaining -= read
            }
            // The stream ended early, so the partial file is removed and the thrown error leaves
            // the phone without a response.
            if (remaining > 0) {
                temp.delete()
                throw IOException("Subida incompleta")
            }
        }

        // Si no es una imagen de verdad, fuera: no se guarda ni se avisa a nadie.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the header is decoded; width or height stay non-positive when the data is not a
        // readable image.
        BitmapFactory.decodeFile(temp.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            temp.delete()
            send(out, 415, "application/json", "{\"ok\":false}")
            return
        }

        // Fecha y lugar que viajaron con la foto se guardan junto a ella.
        val takenAt = takenAt(request)
        val lat = request.headers["x-photo-lat"]?.toDoubleOrNull()
        val lon = request.headers["x-photo-lon"]?.toDoubleOrNull()
        // Called with the .part file, before the rename.
        PhotoInfos.write(temp, takenAt, lat, lon)

        val finished = File(dir, "$stem.$extension")
        // The final extension is what makes the file visible to savedPhotos.
        temp.renameTo(finished)

        // Se contesta al móvil antes de avisar a quien escucha.
        send(out, 200, "application/json", "{\"ok\":true}")

        val uri = Uri.fromFile(finished)
        // Iterating over a copy lets a listener remove itself during the callback.
        main.post { listeners.toList().forEach { it(uri) } }
    }

    /**
     * Cuándo se hizo la foto en el móvil: la fecha de la cabecera x-photo-taken si se puede leer;
     * si no, la hora de modificación del archivo en el teléfono (x-photo-modified); si tampoco,
     * null.
     */
    private fun takenAt(request: Request): java.util.Date? {
        request.headers["x-photo-taken"]?.let { taken ->
            val fmt = java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
                java.util.Locale.US)
            runCatching { fmt.parse(taken) }.getOrNull()?.let { return it }
        }
        val modified = request.headers["x-photo-modified"]?.toLongOrNull()
        // Read as milliseconds since the epoch; zero or negative values are ignored.
        if (modified != null && modified > 0) return java.util.Date(modified)
        return null
    }

    /** El espacio que queda en el tablet, en JSON para el formulario. */
    private fun spaceJson(): String = org.json.JSONObject()
        .put("room", StorageSpace.room(appContext))
        .put("low", StorageSpace.isLow(appContext))
        .put("free", StorageSpace.format(appContext, StorageSpace.free(appContext)))
        .toString()

    // --- HTTP mínimo ---

    private class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: InputStream,
    )

    /**
     * Reads byte by byte so it stops exactly at the blank line and the body stays unread in input.
     * Each byte becomes one char, and once more than 16384 chars are read without a blank line,
     * the result is null.
     */
    private fun readRequest(input: InputStream): Request? {
        val header = StringBuilder()
        while (!header.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0 || header.length > MAX_HEADER_BYTES) return null
            header.append(byte.toChar())
        }

        val lines = header.split("\r\n")
        // For "POST /upload?k=abc HTTP/1.1", parts[0] is POST and parts[1] is /upload?k=abc.
        val parts = lines[0].split(' ')
        if (parts.size < 2) return null

        // Prefixing a scheme and host lets Uri split the target into path and decoded query
        // values.
        val uri = Uri.parse("http://localhost${parts[1]}")
        val query = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
        // Names are lowercased, so lookups elsewhere use lowercase keys; when a name repeats, the
        // last value wins.
        val headers = lines.drop(1).filter { it.contains(':') }.associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
        }

        return Request(parts[0], uri.path ?: "/", query, headers, input)
    }

    private fun send(out: OutputStream, status: Int, type: String, body: String) {
        // Content-Length counts the encoded bytes, not the characters, so non-ASCII text in the
        // page is measured correctly.
        val bytes = body.toByteArray()
        // Codes not listed, such as 413 and 415, go out with the reason Error.
        val reason = when (status) {
            200 -> "OK"
            403 -> "Forbidden"
            404 -> "Not Found"
            507 -> "Insufficient Storage"
            else -> "Error"
        }
        out.write(
            ("HTTP/1.1 $status $reason\r\n" +
             "Content-Type: $type\r\n" +
             "Content-Length: ${bytes.size}\r\n" +
             "Cache-Control: no-store\r\n" +
             "Connection: close\r\n\r\n").toByteArray()
        )
        out.write(bytes)
        out.flush()
    }

    /**
     * A compile-time constant, so declaring it after readRequest still works.
     */
    private const val MAX_HEADER_BYTES = 16 * 1024

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
