/*
 * Keeps the folders the user picked through the system folder picker, with a persisted read grant
 * each, and lists the album: every image under those folders plus the photos that arrived over
 * Wi-Fi or from Google Photos, sorted by name. load and loadThumbnail decode one photo at a sample
 * size fit for the screen or the thumbnail, then scale it down and turn it upright from its EXIF
 * orientation.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import kotlin.math.max
import kotlin.math.min

/** Where the album's photos come from, and how one of them is read. */
object PhotoLibrary {

    private const val TAG = "PhotoLibrary"
    private const val PREFS = "photo_library"
    private const val KEY_FOLDERS = "folders"

    /** The picked folders, as tree uris, in the order they were added. */
    fun folders(context: Context): List<Uri> =
        prefs(context).getString(KEY_FOLDERS, null).orEmpty()
            .split('\n').filter { it.isNotEmpty() }.map(Uri::parse)

    /** Adds a folder from the picker, keeping its read grant across restarts. */
    fun addFolder(context: Context, tree: Uri) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.onFailure { Log.w(TAG, "No persisted grant for $tree", it) }
        saveFolders(context, (folders(context) - tree) + tree)
    }

    fun removeFolder(context: Context, tree: Uri) {
        runCatching {
            context.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        saveFolders(context, folders(context) - tree)
    }

    /** "Internal storage › DCIM › Camera" for a picked folder. */
    fun folderLabel(context: Context, tree: Uri): String {
        val folder = DocumentsContract.getTreeDocumentId(tree)
        // sourceLabel names the folders that hold a document, so a child of the folder gives the
        // folder's own path.
        val child = DocumentsContract.buildDocumentUriUsingTree(tree, "${folder.trimEnd('/')}/-")
        return PhotoMarks.sourceLabel(context, child)
    }

    /** Every photo of the album, hidden ones included, sorted by name. */
    fun photos(context: Context): List<Uri> {
        val named = ArrayList<Pair<String, Uri>>()
        for (tree in folders(context)) {
            runCatching { collect(context, tree, DocumentsContract.getTreeDocumentId(tree), named) }
                .onFailure { Log.w(TAG, "Can't list $tree", it) }
        }
        for (file in WifiPhotoServer.savedPhotos(context) + GooglePhotosPicker.savedPhotos(context)) {
            named += file.name to Uri.fromFile(file)
        }
        return named.sortedBy { it.first.lowercase() }.map { it.second }
    }

    /** Adds the images under [folderId] of [tree], walking into its subfolders. */
    private fun collect(context: Context, tree: Uri, folderId: String, into: MutableList<Pair<String, Uri>>) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folderId)
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val mime = cursor.getString(2).orEmpty()
                when {
                    mime == DocumentsContract.Document.MIME_TYPE_DIR -> collect(context, tree, id, into)
                    mime.startsWith("image/") ->
                        into += cursor.getString(1).orEmpty() to DocumentsContract.buildDocumentUriUsingTree(tree, id)
                }
            }
        }
    }

    /** The photo sized to cover the screen in either orientation, upright; null if it can't be read. */
    fun load(context: Context, uri: Uri): Bitmap? {
        val metrics = context.resources.displayMetrics
        return decode(context, uri, max(metrics.widthPixels, metrics.heightPixels))
    }

    /** The photo with its shorter side at [sizePx], upright; null if it can't be read. */
    fun loadThumbnail(context: Context, uri: Uri, sizePx: Int): Bitmap? = decode(context, uri, sizePx)

    /** Decodes [uri] with its shorter side brought down to [shortSide] px (never up). */
    private fun decode(context: Context, uri: Uri, shortSide: Int): Bitmap? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val shorter = min(bounds.outWidth, bounds.outHeight)
        if (shorter <= 0) null else {
            // The largest power of two that keeps the shorter side at or above the target.
            var sample = 1
            while (shorter / (sample * 2) >= shortSide) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            val orientation = resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            decoded?.let { upright(it, shortSide, orientation) }
        }
    } catch (e: Exception) {
        Log.w(TAG, "Can't read $uri", e)
        null
    }

    /** Scales [bitmap] down to [shortSide] and applies the EXIF [orientation]. */
    private fun upright(bitmap: Bitmap, shortSide: Int, orientation: Int): Bitmap {
        val scale = min(1f, shortSide.toFloat() / min(bitmap.width, bitmap.height))
        val matrix = Matrix().apply {
            setScale(scale, scale)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
            }
        }
        if (matrix.isIdentity) return bitmap
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may hand back the source itself, which must not be recycled then.
        if (result !== bitmap) bitmap.recycle()
        return result
    }

    private fun saveFolders(context: Context, folders: List<Uri>) {
        prefs(context).edit().putString(KEY_FOLDERS, folders.joinToString("\n")).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
