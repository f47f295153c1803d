/*
 * Checks a remote JSON version manifest for a newer build, downloads the package it names and
 * passes it to the system installer. check fetches and parses the manifest, validates the hash
 * format and the package URL's origin, then stores the raw JSON and the check time in shared
 * preferences. checkIfDue and available read that stored state, so callers can offer an update
 * without the network. download then streams the package to a private cache folder while hashing
 * it, and install must come last, with the file download returned.
 */
package com.norralix.daliphotoframe

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * Update checker for sideloaded installs.
 *
 * No Play Store, no SDK: a GET to version.json on the site, a download from
 * the same origin, a sha256 check, and an intent handed to the system
 * installer.
 *
 * The APK URL in version.json is checked to be on the site's origin before it
 * is fetched.
 */
object Updates {

    private const val TAG = "Updates"

    /** Version manifest; its origin is the only one downloads may come from. */
    private const val VERSION_URL = "https://photoframe.example/version.json"
    /**
     * Twenty-four hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val CHECK_EVERY_MS = 24 * 60 * 60 * 1000L
    /**
     * 65,536 bytes; fetch rejects a manifest once its buffered body grows past this.
     */
    private const val MAX_JSON_BYTES = 64 * 1024
    /**
     * 104,857,600 bytes, enforced against the declared Content-Length and again against the bytes
     * actually read.
     */
    private const val MAX_APK_BYTES = 100L * 1024 * 1024
    private const val APK_MIME = "application/vnd.android.package-archive"

    private const val PREFS = "updates"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_CHECK = "last_check"
    /**
     * Holds the whole manifest JSON as last fetched, not just the parsed fields, so available can
     * reparse it later.
     */
    private const val KEY_RELEASE = "release"
    /**
     * Highest versionCode already announced; shouldNotify compares against it.
     */
    private const val KEY_NOTIFIED = "notified_version"

    /** What version.json describes, verified and ready to offer. */
    data class Release(
        val versionCode: Int,
        val versionName: String,
        val apk: String,
        val sha256: String,
        val page: String?,
        val notes: Map<String, String>
    )

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * The release already known to be newer than the installed build, straight
     * from the last successful check, without touching the network.
     */
    fun available(context: Context): Release? {
        // Nothing stored yet, for example before the first successful check, gives null.
        val raw = prefs(context).getString(KEY_RELEASE, null) ?: return null
        // A stored value that no longer parses or validates is treated like no value at all.
        val release = runCatching { parse(JSONObject(raw)) }.getOrNull() ?: return null
        // Counts as an update only when versionCode exceeds 11, the same threshold check uses.
        return release.takeIf { it.versionCode > 11 }
    }

    /**
     * Check at most once a day. Returns the release when it is newer, null
     * otherwise (up to date, disabled, too soon, or unreachable). Never
     * throws: a background check failing is not an error worth showing.
     */
    fun checkIfDue(context: Context): Release? {
        if (!isEnabled(context)) return null
        // Defaults to 0, so the very first call is always due.
        val last = prefs(context).getLong(KEY_LAST_CHECK, 0)
        // Example: last check at 10:00, now 18:00 the same day, 8 hours is under 24, so only the
        // cached release is returned.
        if (System.currentTimeMillis() - last < CHECK_EVERY_MS) return available(context)
        return try {
            check(context)
        } catch (e: Exception) {
            Log.i(TAG, "No se pudo buscar actualizaciones: ${e.message}")
            // Any failure falls back to the release from the last successful check, so a known
            // update is still offered while offline.
            available(context)
        }
    }

    /**
     * Fetch version.json. Returns the release when it is newer than the
     * installed build. Throws [IOException] when the manifest cannot be read,
     * [JSONException] or [IllegalArgumentException] when it does not add up.
     */
    @Throws(IOException::class)
    fun check(context: Context): Release? {
        val body = fetch(VERSION_URL, MAX_JSON_BYTES)
        val json = JSONObject(body)
        // Parsing and validation happen before anything is stored, so a bad manifest throws and
        // leaves last_check unchanged, and the next checkIfDue tries again.
        val release = parse(json)

        prefs(context).edit()
            .putString(KEY_RELEASE, json.toString())
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .apply()

        return release.takeIf { it.versionCode > 11 }
    }

    /**
     * The background check should raise a notification at most once per
     * version, not every 24 hours. Returns true the first time it sees a given
     * release, and remembers it.
     */
    fun shouldNotify(context: Context, release: Release): Boolean {
        val prefs = prefs(context)
        // Uses >= rather than equality, so a lower versionCode never triggers a notice. Example:
        // stored 14, release 15 returns true and stores 15; a later call with 15 returns false.
        if (prefs.getInt(KEY_NOTIFIED, 0) >= release.versionCode) return false
        prefs.edit().putInt(KEY_NOTIFIED, release.versionCode).apply()
        return true
    }

    /** The notes for the language the app runs in, falling back to English. */
    fun notes(context: Context, release: Release): String? {
        // Only the first locale of the configuration is considered; its language is a code such as
        // "es".
        val language = ConfigurationCompat.getLocales(context.resources.configuration)
            .get(0)?.language
        // Falls through from the app's language to "en" and then to any entry; with an empty notes
        // map the result is null.
        return language?.let { release.notes[it] }
            ?: release.notes["en"]
            ?: release.notes.values.firstOrNull()
    }

    /**
     * Download the release to cache, checksumming it on the fly. Progress is
     * reported as 0..100.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(context: Context, release: Release, onProgress: (Int) -> Unit): File {
        // No cache directory, or one that could not be created, ends the download before any
        // connection is opened.
        val dir = downloadDir(context) ?: throw UpdateException(
            context.getString(R.string.update_error_storage)
        )
        // Only ever one package here: clear leftovers from earlier attempts.
        dir.listFiles()?.forEach { it.delete() }
        val target = File(dir, "DaliPhotoFrame-${release.versionName}.apk")

        val connection = open(release.apk)
        try {
            // -1 when the server sends no usable Content-Length; then the size and storage checks
            // are skipped.
            val size = connection.contentLengthLong()
            if (size > MAX_APK_BYTES) {
                throw UpdateException(context.getString(R.string.update_error_download))
            }
            // StorageSpace.hasRoomFor is only asked when the length is known and positive.
            if (size > 0 && !StorageSpace.hasRoomFor(context, size)) {
                throw UpdateException(context.getString(R.string.update_error_storage))
            }

            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    var lastProgress = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        total += read
                        // Guards against a body larger than declared, or undeclared, since the
                        // header check above can be skipped.
                        if (total > MAX_APK_BYTES) {
                            throw UpdateException(context.getString(R.string.update_error_download))
                        }
                        // Example: size 2,000,000 and total 500,000 gives 25. With an unknown size
                        // the reported value stays 0.
                        val progress = if (size > 0) (total * 100 / size).toInt() else 0
                        // The callback fires only when the percentage changes, not once per
                        // buffer.
                        if (progress != lastProgress) {
                            lastProgress = progress
                            onProgress(progress)
                        }
                    }
                }
            }

            // Each byte becomes two lowercase hex digits, 64 characters for SHA-256, matching the
            // format parse demands of release.sha256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(release.sha256, ignoreCase = true)) {
                throw UpdateException(context.getString(R.string.update_error_checksum))
            }
        } catch (e: IOException) {
            target.delete()
            // UpdateException is itself an IOException, so it lands here too; it keeps its
            // message, while other I/O errors are logged and replaced by the generic download
            // message. In both cases the partial file has already been deleted.
            if (e is UpdateException) throw e
            Log.w(TAG, "Descarga fallida", e)
            throw UpdateException(context.getString(R.string.update_error_download))
        } finally {
            connection.disconnect()
        }

        return target
    }

    /**
     * Hand the downloaded package to the system installer. Android confirms
     * with its own dialog. Returns false when the user first has to allow
     * this app's source.
     */
    fun install(activity: Activity, file: File): Boolean {
        // From Android 8 the app needs the user's per-app permission to install packages; without
        // it the settings screen is opened and the caller has to call install again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return false
        }

        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".updates" and has to match a FileProvider
            // declared for this app that covers the download folder.
            FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        } else {
            // Before Android 7 a plain file URI is passed, which is why downloadDir uses the
            // external cache there, where the installer can read it.
            Uri.fromFile(file)
        }

        activity.startActivity(
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    // region read

    @Throws(JSONException::class)
    private fun parse(json: JSONObject): Release {
        val apk = json.getString("apk")
        val sha256 = json.getString("sha256").trim()
        // After trimming, the hash must be exactly 64 hex characters in either case; otherwise
        // require throws IllegalArgumentException.
        require(sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "sha256 no válido" }
        // The package URL must share scheme, host and port with the manifest URL, or parse fails.
        require(apk.sameSite()) { "El APK tiene que estar en la misma web" }

        val notesJson = json.optJSONObject("notes")
        val notes = notesJson?.let {
            // Every value under notes must be a string; a missing notes object becomes an empty
            // map.
            buildMap { for (key in it.keys()) put(key, it.getString(key)) }
        }

        return Release(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apk = apk,
            sha256 = sha256,
            page = json.optString("page").ifEmpty { null },
            notes = notes.orEmpty()
        )
    }

    /** Only URLs on the version manifest's own origin are acceptable. */
    private fun String.sameSite(): Boolean {
        // Uri.getPort returns -1 when no port is written, so two URLs that both omit it compare
        // equal.
        val home = Uri.parse(VERSION_URL)
        val url = Uri.parse(this)
        return url.scheme == home.scheme &&
            url.host.equals(home.host, ignoreCase = true) &&
            url.port == home.port
    }

    @Throws(IOException::class)
    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so the request stays on the URL that passed the origin
        // check; a redirect response is not 200 and fails below.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "DaliPhotoFrame/0.7.1")

        // Reading responseCode sends the request; anything other than 200 closes the connection
        // and becomes an IOException carrying the code.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            val code = connection.responseCode
            connection.disconnect()
            throw IOException("HTTP $code")
        }
        return connection
    }

    @Throws(IOException::class)
    private fun fetch(url: String, maxBytes: Int): String {
        val connection = open(url)
        try {
            val bytes = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Checked after each write, so a body of exactly maxBytes is accepted and one
                    // byte more throws.
                    if (out.size() > maxBytes) throw IOException("Respuesta demasiado grande")
                }
                out.toByteArray()
            }
            // The body is decoded as UTF-8 regardless of any charset the server declares.
            return String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.contentLengthLong(): Long =
        getHeaderField("Content-Length")?.toLongOrNull() ?: -1

    private fun downloadDir(context: Context): File? {
        // Android 7 and later use the private cache served through FileProvider; earlier versions
        // use the external cache.
        val base = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.cacheDir
        } else {
            context.externalCacheDir
        }) ?: return null

        val dir = File(base, DIR)
        dir.mkdirs()
        // mkdirs failing is only noticed here, when the path is not a directory and null is
        // returned.
        return dir.takeIf { it.isDirectory }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // endregion

    /** Anything that stops the update from reaching the installer. */
    class UpdateException(message: String) : IOException(message)

    /**
     * Subfolder of the cache directory that download empties before each attempt.
     */
    private const val DIR = "updates"
}
