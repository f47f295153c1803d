/*
 * Imports photos the user picks in the Google Photos Picker into app-private storage. start
 * launches a worker thread that runs run: it creates a session, publishes its picker URI, polls
 * the session until the user has picked, lists the picked items page by page, and downloads each
 * photo. When the worker ends, the session is deleted on a separate thread. State lives in one
 * singleton field that listeners observe on the main thread through publish, and cancel stops the
 * worker by letting go of it plus an interrupt.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Importa fotos elegidas por el usuario en su librería de Google Photos.
 *
 * Flujo: crear sesión de Picker → el usuario elige en el Picker → polling hasta `mediaItemsSet`
 * → listar los items → descargar cada baseUrl a un área privada de la app. Luego se borra
 * la sesión.
 */
object GooglePhotosPicker {

    private const val TAG = "GooglePhotosPicker"
    private const val API = "https://photospicker.googleapis.com/v1"

    /** Tamaño máximo pedido al bajar cada foto (px). */
    private const val DOWNLOAD_SIZE = 2048

    sealed class State {
        object Idle : State()
        object Starting : State()
        /** Esperando que el usuario elija en [pickerUri]. */
        data class WaitingForPick(val pickerUri: String) : State()
        /**
         * done is the index of the photo about to be downloaded, so it counts from 0. For three
         * photos this publishes 0/3, 1/3 and 2/3, then Finished.
         */
        data class Downloading(val done: Int, val total: Int) : State()
        /**
         * added counts only newly saved files. outOfSpace is true when the loop stopped because
         * storage ran low.
         */
        data class Finished(val added: Int, val outOfSpace: Boolean = false) : State()
        /** Fallo; [needsLogin]=true orienta a reconectar (p. ej. el token no tiene el alcance). */
        data class Failed(val message: String, val needsLogin: Boolean = false) : State()
    }

    /**
     * Written on the main thread by publish's posted runnable, except in start. There it is set
     * directly so that a second start call sees isBusy before the posted update runs.
     */
    private var state: State = State.Idle
    fun getState() = state

    /**
     * Keeps registration order and ignores a second registration of the same lambda instance.
     */
    private val listeners = LinkedHashSet<(State) -> Unit>()

    /** Registra [listener] y le entrega de inmediato el estado actual. */
    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
        listener(state)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile because cancel and start write it from the caller's thread while the worker reads it
     * between steps.
     */
    @Volatile private var worker: Thread? = null
    /** Read by a worker between steps: its run is cancelled once it is no longer [worker]. */
    private val cancelled get() = worker !== Thread.currentThread()

    /** Actualiza el estado y avisa a los listeners en el hilo principal. */
    private fun publish(s: State) {
        main.post {
            state = s
            // Iterates over a copy so a listener can remove itself during the callback without
            // breaking the loop.
            listeners.toList().forEach { it(s) }
        }
    }

    val isBusy: Boolean
        get() = state is State.Starting || state is State.WaitingForPick || state is State.Downloading

    fun start(context: Context) {
        // A second start while a run is active is ignored.
        if (isBusy) return
        val appContext = context.applicationContext
        state = State.Starting
        publish(State.Starting)
        Thread({ run(appContext) }, "google-photos-picker").also { worker = it }.start()
    }

    fun cancel() {
        // The interrupt wakes the worker from Thread.sleep. The resulting InterruptedException is
        // swallowed, so the Idle published here stays the final state.
        worker?.interrupt()
        worker = null
        publish(State.Idle)
    }

    /** Vuelve a [State.Idle] tras mostrar un error terminal. */
    fun acknowledge() {
        // Only a terminal state (Finished or Failed) is reset. An active run is left alone.
        if (!isBusy) publish(State.Idle)
    }

    private fun run(context: Context) {
        var sessionId: String? = null
        try {
            // 1) Crear sesión → URL del Picker.
            val session = request(context, "POST", "$API/sessions", "{}")
            sessionId = session.getString("id")
            val pickerUri = session.getString("pickerUri")
            publish(State.WaitingForPick(pickerUri))

            // 2) Esperar a que mediaItemsSet (el usuario eligió).
            val deadline = System.currentTimeMillis() +
                    durationMs(session.optJSONObject("pollingConfig")?.optString("timeoutIn"), 1_800_000L)
            var current = session
            while (true) {
                if (current.optBoolean("mediaItemsSet")) break
                // Polling ends with a timeout error when the wall clock passes the deadline or the
                // server reports "0s" left.
                if (System.currentTimeMillis() > deadline ||
                    current.optJSONObject("pollingConfig")?.optString("timeoutIn") == "0s") {
                    throw IOException(context.getString(R.string.google_pick_timeout))
                }
                // The server's pollInterval is clamped to 1–30 s. For example, "0.5s" gives 500
                // ms, which is raised to 1000.
                Thread.sleep(durationMs(current.optJSONObject("pollingConfig")?.optString("pollInterval"), 5_000L)
                    .coerceIn(1_000L, 30_000L))
                // Returning here publishes nothing, but the finally block still deletes the
                // session.
                if (cancelled) return
                current = request(context, "GET", "$API/sessions/$sessionId")
            }

            // 3) Listar los items elegidos (paginado).
            val items = ArrayList<JSONObject>()
            var pageToken: String? = null
            do {
                // sessionId is non-null here because it was assigned right after the session was
                // created.
                var listUrl = "$API/mediaItems?sessionId=${enc(sessionId!!)}&pageSize=100"
                pageToken?.let { listUrl += "&pageToken=${enc(it)}" }
                val resp = request(context, "GET", listUrl)
                resp.optJSONArray("mediaItems")?.let { arr ->
                    for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                }
                // optString yields "" for a missing token, and that is mapped to null, which ends
                // the loop.
                pageToken = resp.optString("nextPageToken").ifEmpty { null }
            } while (pageToken != null && !cancelled)

            // 4) Descargar cada foto conservando el orden elegido.
            val photos = items.filter { it.optString("type") == "PHOTO" }
            val dir = folder(context).apply { mkdirs() }
            var added = 0
            var outOfSpace = false
            for ((index, item) in photos.withIndex()) {
                if (cancelled) return
                // Requires GOOGLE_PHOTO_BYTES (4 MiB) free before each download. Otherwise the loop
                // stops and Finished reports outOfSpace.
                if (!StorageSpace.hasRoomFor(context, StorageSpace.GOOGLE_PHOTO_BYTES)) {
                    outOfSpace = true
                    break
                }
                publish(State.Downloading(index, photos.size))
                if (download(context, item, dir)) added++
            }
            if (!cancelled) publish(State.Finished(added, outOfSpace))
        } catch (_: InterruptedException) {
            // Cancelado.
        } catch (e: GoogleAuth.NotConnectedException) {
            publish(State.Failed(context.getString(R.string.google_not_connected), needsLogin = true))
        } catch (e: GoogleAuth.HttpException) {
            Log.w(TAG, "Fallo al elegir fotos: ${e.body}")
            // A token without the needed scope is disconnected so the user is sent to reconnect.
            // Other HTTP errors are reported only if the run was not cancelled.
            if (e.reason == "ACCESS_TOKEN_SCOPE_INSUFFICIENT") {
                GoogleAuth.disconnect(context) // el token no tiene el alcance; hay que reconectar
                publish(State.Failed(context.getString(R.string.google_scope_missing), needsLogin = true))
            } else if (!cancelled) {
                publish(State.Failed(e.message ?: e.toString()))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Fallo al elegir fotos", e)
            if (!cancelled) publish(State.Failed(e.message ?: e.toString()))
        } finally {
            // Deletion runs on its own thread so the worker ends without waiting. It happens after
            // success, failure or cancel, but only once a session exists.
            sessionId?.let { sid -> Thread { deleteSession(context, sid) }.start() }
        }
    }

    /** Borra la sesión del servidor; ignora errores. */
    private fun deleteSession(context: Context, sessionId: String) {
        runCatching { request(context, "DELETE", "$API/sessions/$sessionId") }
    }

    /** Descarga un item a `<id>.jpg` (vía `<id>.part`). Devuelve true si es nuevo (added). */
    private fun download(context: Context, item: JSONObject, dir: File): Boolean {
        // Every character outside letters, digits, '_' and '-' becomes '_', so the id is a single
        // file-name component. For example, "a/b.c" becomes "a_b_c".
        val id = item.getString("id").replace(Regex("[^A-Za-z0-9_-]"), "_")
        val target = File(dir, "$id.jpg")
        // An already saved photo is not counted as added. Only its missing taken-at date is
        // backfilled.
        if (target.exists()) {
            // Ya está; si falta la fecha de toma, la completamos con el createTime del item.
            val uri = Uri.fromFile(target)
            if (PhotoInfos.get(context, uri).takenAt == null) {
                PhotoInfos.write(target, parseCreateTime(item.optString("createTime")), null, null)
                PhotoInfos.forget(context, uri)
            }
            return false
        }
        val baseUrl = item.getJSONObject("mediaFile").getString("baseUrl")
        // Pide la foto limitada a DOWNLOAD_SIZE px de ancho y de alto.
        val url = URL("$baseUrl=w$DOWNLOAD_SIZE-h$DOWNLOAD_SIZE")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer ${GoogleAuth.accessToken(context)}")
        try {
            // Any non-2xx status skips this item and leaves no file behind.
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "No se pudo descargar $id: HTTP ${conn.responseCode}")
                return false
            }
            // Writing to .part and renaming afterwards means savedPhotos, which lists only .jpg
            // files, never sees a half-written photo. A failed rename returns false.
            val tmp = File(dir, "$id.part")
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            // createTime = fecha/hora de toma.
            PhotoInfos.write(tmp, parseCreateTime(item.optString("createTime")), null, null)
            return tmp.renameTo(target)
        } finally {
            conn.disconnect()
        }
    }

    /** `createTime` de la API ("2024-01-02T10:30:00Z") → Date, o null si no se puede leer. */
    private fun parseCreateTime(value: String): Date? {
        return runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Keeps the first 19 characters, which drops fractional seconds and the trailing 'Z',
            // and reads them as UTC. Anything unparsable gives null.
            fmt.parse(value.take(19))
        }.getOrNull()
    }

    /** Carpeta (privada de la app) donde se guardan las fotos elegidas. */
    fun folder(context: Context) = File(context.filesDir, "google_photos")

    /** Fotos elegidas, en orden de guardado. */
    fun savedPhotos(context: Context): List<File> =
        folder(context).listFiles { f -> f.isFile && f.name.endsWith(".jpg") }
            ?.sortedBy { it.lastModified() } ?: emptyList()

    /** Borra todas las fotos elegidas. */
    fun deleteSavedPhotos(context: Context) {
        // Removes every entry in the folder, including leftover .part files.
        folder(context).listFiles()?.forEach { it.delete() }
    }

    /** Petición JSON autenticada con Bearer. */
    private fun request(
        context: Context,
        method: String,
        url: String,
        body: String? = null
    ): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer ${GoogleAuth.accessToken(context)}")
            // A body is sent only when one is given, as UTF-8 JSON. For example, session creation
            // sends "{}".
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        return GoogleAuth.readJson(conn)
    }

    /** Duración de Google ("5s", "0.5s", "3.5s") → ms; [fallback] si no se puede leer. */
    private fun durationMs(value: String?, fallback: Long): Long {
        // Strips a trailing "s" and converts seconds to ms: "3.5s" gives 3500 and "5s" gives 5000.
        // Null or unparsable input gives fallback.
        val seconds = value?.removeSuffix("s")?.toDoubleOrNull() ?: return fallback
        return (seconds * 1000).toLong()
    }

    /**
     * Encodes session ids and page tokens for use as query parameters.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
