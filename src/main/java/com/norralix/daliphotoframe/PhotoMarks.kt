/*
 * Keeps one mark per photo in a private SharedPreferences file, keyed by the Uri's string form,
 * and builds the line that tells where a photo came from. NORMAL is never stored. set removes the
 * key for it, and get returns NORMAL for a missing or unknown value, so the file holds only
 * non-default marks. remove picks its path by ownership. A file inside the app's own storage is
 * deleted and its mark, tweak and info are reset. Any other photo is only marked HIDDEN.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

// Marcas propias sobre una foto (favorita, menos veces, oculta).
// Se guardan por Uri en las preferencias de la app.
object PhotoMarks {
    private const val PREFS = "photo_marks"

    /**
     * The stored value is matched by enum name. A missing key, or a name that matches no current
     * entry, reads as NORMAL.
     */
    fun get(context: Context, uri: Uri): PhotoMark {
        val stored = prefs(context).getString(uri.toString(), null)
        return PhotoMark.entries.firstOrNull { it.name == stored } ?: PhotoMark.NORMAL
    }

    /**
     * Editor.apply() writes to disk asynchronously, but a get right after this call already sees
     * the new value.
     */
    fun set(context: Context, uri: Uri, mark: PhotoMark) {
        prefs(context).edit().apply {
            if (mark == PhotoMark.NORMAL) remove(uri.toString())
            else putString(uri.toString(), mark.name)
        }.apply()
    }

    /**
     * Entries whose value is not the name of a known mark are dropped, including non-string
     * values. The keys are Uri strings, not parsed Uris.
     */
    fun all(context: Context): Map<String, PhotoMark> = prefs(context).all
        .mapNotNull { (key, value) ->
            PhotoMark.entries.firstOrNull { it.name == value }?.let { key to it }
        }.toMap()

    /**
     * Only file Uris whose path starts with filesDir count as owned. A content Uri is never owned,
     * whatever it points to.
     */
    fun isOwnedByApp(context: Context, uri: Uri): Boolean =
        uri.scheme == "file" && uri.path?.startsWith(context.filesDir.path) == true

    // Los archivos propios de la app se borran; los demás solo se ocultan.
    fun remove(context: Context, uri: Uri) {
        // Setting NORMAL removes the key, so a deleted file leaves no mark entry behind.
        if (isOwnedByApp(context, uri)) {
            uri.path?.let { File(it).delete() }   // solo archivos propios de la app
            set(context, uri, PhotoMark.NORMAL)
            PhotoTweaks.save(context, uri, PhotoTweak())
            PhotoInfos.forget(context, uri, true)
        } else {
            set(context, uri, PhotoMark.HIDDEN)
        }
    }

    // De dónde salió la foto, para la ficha.
    fun sourceLabel(context: Context, uri: Uri): String {
        // The two app folders are checked first by path prefix. A Uri without a path becomes ""
        // and matches neither.
        val path = uri.path.orEmpty()
        when {
            path.startsWith(GooglePhotosPicker.folder(context).path) ->
                return context.getString(R.string.google_photos)
            path.startsWith(WifiPhotoServer.folder(context).path) ->
                return context.getString(R.string.photo_from_phone)
        }
        if (uri.scheme == "content") {
            return runCatching {
                // getDocumentId throws for a content Uri that is not a document Uri, and
                // runCatching turns that into "".
                val docId = DocumentsContract.getDocumentId(uri) // "primary:Pictures/x.jpg"
                // Any volume other than "primary" gets the SD card label.
                val volume = if (docId.substringBefore(':') == "primary")
                    context.getString(R.string.storage_internal)
                else
                    context.getString(R.string.storage_sd_card)
                // The last segment, the file name, is dropped. For "primary:x.jpg" the result is
                // just the internal storage label.
                val folders = docId.substringAfter(':', "").split('/').filter { it.isNotEmpty() }
                (listOf(volume) + folders.dropLast(1)).joinToString(" › ")
            }.getOrDefault("")
        }
        // File Uris outside the two app folders, and any other scheme, get an empty label.
        return ""
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
