/*
 * Reports free and total space on the volume holding the app's files directory, and whether
 * low-space limits are crossed. isLow, hasRoomFor and room all go through free, so a StatFs
 * failure makes storage look unlimited instead of blocking anything. For example, with 200 MiB
 * free, hasRoomFor 60 MiB leaves 140 MiB, under the 150 MiB reserve, so it's false, and room gives
 * 50 MiB. shouldWarn rate-limits warnings through a timestamp kept in SharedPreferences.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.os.StatFs
import android.text.format.Formatter

import java.io.File

/**
 * Watches free space on the frame's storage: reports how much is left and
 * how much the photos themselves are using.
 */
object StorageSpace {

    /** Below this, storage counts as low. */
    const val LOW_BYTES = 500L shl 20
    /** Minimum gap between two low-space warnings. */
    private const val WARN_EVERY_MS = 24L * 60 * 60 * 1000
    /** Headroom every transfer must leave behind. */
    const val RESERVE_BYTES = 150L shl 20
    /** Space budgeted for one Google Photos import. */
    const val GOOGLE_PHOTO_BYTES = 4L shl 20

    private const val PREFS = "storage_space"
    private const val KEY_WARNED_AT = "warned_at"

    fun free(context: Context): Long = try {
        // availableBytes is the space open to apps on that volume, not the raw free block count.
        StatFs(context.filesDir.path).availableBytes
    } catch (e: Throwable) {
        // If we can't tell, don't block transfers — just don't warn.
        Long.MAX_VALUE
    }

    fun total(context: Context): Long = try {
        StatFs(context.filesDir.path).totalBytes
    } catch (e: Throwable) {
        0L
    }

    /**
     * 500 shl 20 is 500 MiB, or 524,288,000 bytes.
     */
    fun isLow(context: Context): Boolean = free(context) < LOW_BYTES

    /** True when [bytes] more can land without crossing the reserve. */
    fun hasRoomFor(context: Context, bytes: Long): Boolean =
        free(context) - bytes >= RESERVE_BYTES

    /** How much more can be stored before the reserve kicks in. */
    fun room(context: Context): Long =
        (free(context) - RESERVE_BYTES).coerceAtLeast(0L)

    /** Bytes taken by the photos this app stores (own folders only). */
    fun usedByPhotos(context: Context): Long =
        listOf(WifiPhotoServer.folder(context), GooglePhotosPicker.folder(context))
            .sumOf { folder: File -> folder.listFiles()?.sumOf { it.length() } ?: 0L }

    /** Human-readable size, e.g. "1.2 GB". */
    fun format(context: Context, bytes: Long): String =
        Formatter.formatShortFileSize(context, bytes)

    /** Low on space and not warned about it in the last [WARN_EVERY_MS]. */
    fun shouldWarn(context: Context): Boolean {
        // Checked first, so a healthy disk never reads or writes the stored timestamp.
        if (!isLow(context)) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // With no stored time, the default 0 makes the gap huge, so the first low reading warns;
        // after that, at most one warning per 24 hours.
        if (now - prefs.getLong(KEY_WARNED_AT, 0) < WARN_EVERY_MS) return false
        // Saved before returning true, so only the caller that gets true warns in this window.
        prefs.edit().putLong(KEY_WARNED_AT, now).apply()
        return true
    }
}
