/*
 * Reads and writes the frame's options in one private preferences file, and each getter falls back
 * to a fixed default when nothing is stored. Setters write with apply, which commits in the
 * background. Enum options are kept by constant name through readEnum and writeEnum, and
 * clockStyle gathers four of them into a single ClockStyle.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.content.SharedPreferences

/**
 * Everything the frame remembers between sessions.
 */
object PhotoFrameSettings {

    /**
     * The file name and the key strings below identify stored data, so changing any of them makes
     * existing values read as defaults.
     */
    private const val PREFS = "photo_frame"
    private const val KEY_INTERVAL = "slide_interval_ms"
    private const val KEY_DISPLAY_MODE = "display_mode"
    private const val KEY_CAPTION = "photo_caption"
    private const val KEY_ON_THIS_DAY = "on_this_day"
    private const val KEY_TRANSITION = "transition"
    private const val KEY_ORDER = "photo_order"
    private const val KEY_CLOCK_CONTENT = "clock_content"
    private const val KEY_CLOCK_BACKGROUND = "clock_background"
    private const val KEY_CLOCK_SIZE = "clock_size"
    private const val KEY_CLOCK_POSITION = "clock_position"

    /**
     * Slide intervals offered to the user, in milliseconds, running from 5 seconds to 5 minutes.
     */
    val INTERVAL_OPTIONS_MS = longArrayOf(5_000, 10_000, 30_000, 60_000, 300_000)
    /**
     * Equal to the first entry of INTERVAL_OPTIONS_MS.
     */
    private const val DEFAULT_INTERVAL_MS = 5_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun slideIntervalMs(context: Context): Long =
        prefs(context).getLong(KEY_INTERVAL, DEFAULT_INTERVAL_MS)

    fun setSlideIntervalMs(context: Context, ms: Long) {
        // The stored value is not checked against INTERVAL_OPTIONS_MS.
        prefs(context).edit().putLong(KEY_INTERVAL, ms).apply()
    }

    fun displayMode(context: Context): DisplayMode = readEnum(context, KEY_DISPLAY_MODE, DisplayMode.FILL)

    fun setDisplayMode(context: Context, mode: DisplayMode) =
        writeEnum(context, KEY_DISPLAY_MODE, mode)

    fun captionMode(context: Context): CaptionMode = readEnum(context, KEY_CAPTION, CaptionMode.DATE_PLACE)

    fun setCaptionMode(context: Context, value: CaptionMode) = writeEnum(context, KEY_CAPTION, value)

    /**
     * This option is on until the user turns it off.
     */
    fun onThisDay(context: Context): Boolean = prefs(context).getBoolean(KEY_ON_THIS_DAY, true)

    fun setOnThisDay(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ON_THIS_DAY, enabled).apply()
    }

    fun transition(context: Context): Transition = readEnum(context, KEY_TRANSITION, Transition.RANDOM)

    fun setTransition(context: Context, value: Transition) = writeEnum(context, KEY_TRANSITION, value)

    fun photoOrder(context: Context): PhotoOrder = readEnum(context, KEY_ORDER, PhotoOrder.RANDOM)

    fun setPhotoOrder(context: Context, value: PhotoOrder) = writeEnum(context, KEY_ORDER, value)

    /**
     * Each of the four fields is read separately, so a field with no stored value falls back to
     * its own default without affecting the others.
     */
    fun clockStyle(context: Context): ClockStyle {
        return ClockStyle(
            content = readEnum(context, KEY_CLOCK_CONTENT, ClockContent.TIME_DATE),
            background = readEnum(context, KEY_CLOCK_BACKGROUND, ClockBackground.BLUR),
            size = readEnum(context, KEY_CLOCK_SIZE, ClockSize.MEDIUM),
            position = readEnum(context, KEY_CLOCK_POSITION, ClockPosition.RANDOM_CORNER),
        )
    }

    fun setClockContent(context: Context, value: ClockContent) =
        writeEnum(context, KEY_CLOCK_CONTENT, value)

    fun setClockBackground(context: Context, value: ClockBackground) =
        writeEnum(context, KEY_CLOCK_BACKGROUND, value)

    fun setClockSize(context: Context, value: ClockSize) = writeEnum(context, KEY_CLOCK_SIZE, value)

    fun setClockPosition(context: Context, value: ClockPosition) =
        writeEnum(context, KEY_CLOCK_POSITION, value)

    // Values are stored by name; a missing or unknown name falls back to the default.
    private inline fun <reified E : Enum<E>> readEnum(context: Context, key: String, default: E): E =
        prefs(context).getString(key, null)
            ?.let { name -> enumValues<E>().firstOrNull { it.name == name } }
            ?: default

    /**
     * Stores value.name, so renaming an enum constant orphans saved values. For example, a stored
     * display_mode of FILL reads back as DisplayMode.FILL, but an unrecognised name makes readEnum
     * return FILL as the default.
     */
    private fun writeEnum(context: Context, key: String, value: Enum<*>) {
        prefs(context).edit().putString(key, value.name).apply()
    }
}
