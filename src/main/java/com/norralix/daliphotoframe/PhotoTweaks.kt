/*
 * Keeps each photo's PhotoTweak in private shared preferences, keyed by the URI string. save
 * writes "focus;clock" through format, or removes the key when both are null. get splits the value
 * back apart, and parsePoint turns each half into a point or null.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PointF
import android.net.Uri

/** Per-photo crop focus and clock placement, kept as "x,y;x,y" fractions ("-" when unset). */
object PhotoTweaks {

    private const val PREFS = "photo_tweaks"

    fun get(context: Context, uri: Uri): PhotoTweak {
        val saved = prefs(context).getString(uri.toString(), null)
            ?: return PhotoTweak()

        // A stored value without ';' yields only a focus, because getOrNull(1) gives null for the
        // clock.
        val parts = saved.split(';')

        return PhotoTweak(
            focus = parsePoint(parts.getOrNull(0)),
            clock = parsePoint(parts.getOrNull(1)),
        )
    }

    fun save(context: Context, uri: Uri, tweak: PhotoTweak) {
        val editor: SharedPreferences.Editor = prefs(context).edit()

        if (tweak.isEmpty) {
            editor.remove(uri.toString())
        } else {
            editor.putString(uri.toString(), "${format(tweak.focus)};${format(tweak.clock)}")
        }
        // apply commits the change in memory at once and writes it to disk in the background.
        editor.apply()
    }

    private fun format(point: PointF?): String {
        return if (point == null) "-" else "${point.x},${point.y}"
    }

    private fun parsePoint(text: String?): PointF? {
        // Anything that is not exactly two comma-separated parts, such as "-" or an empty half,
        // becomes null.
        val parts = text?.split(',')?.takeIf { it.size == 2 } ?: return null

        val x = parts[0].toFloatOrNull() ?: return null
        val y = parts[1].toFloatOrNull() ?: return null

        // Values are clamped to the 0..1 range, e.g. "0.3,1.4" reads back as (0.3, 1.0).
        return PointF(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
