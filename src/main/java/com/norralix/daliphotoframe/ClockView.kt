/*
 * Draws a clock, optional date and caption on a rounded panel placed in a corner, at the centre,
 * at a random roll or at a dragged fractional spot. A broadcast receiver registered between
 * start() and stop() refreshes the time text, and so does every style change. showFor, dragBy and
 * clearCustomSpot only change the spot state (customSpot, randomCorner, randomX, randomY) and
 * invalidate. onDraw turns that state into pixels on every frame and stores the resulting
 * panelRect, which boxContains and dragBy then read, so both depend on at least one prior draw.
 */
package com.norralix.daliphotoframe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Renders the clock, optional date and caption as a small rounded panel over the slideshow.
 *
 * Position modes (see [ClockPosition]) pick where the panel sits; randomised modes re-roll a new
 * spot each time the photo changes, and a dragged spot overrides the style's position.
 */
class ClockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Converts the dp constants (margin, touch slop, border width) to pixels.
     */
    private val density = resources.displayMetrics.density

    /** The user-chosen style (content/background/size/position). Any change re-applies
     *  visibility and refreshes the text; a position change also picks a fresh random spot. */
    var style: ClockStyle = ClockStyle(ClockContent.OFF, ClockBackground.BLUR, ClockSize.MEDIUM, ClockPosition.BOTTOM_LEFT)
        set(value) {
            // The comparison must happen before `field` is overwritten. Only a position change
            // re-rolls, so changing size or background keeps the current random spot.
            val posChanged = value.position != field.position
            field = value
            updateVisibility()
            if (posChanged) pickRandomSpot()
            refreshText()
        }

    /** Optional line of text drawn under the time; while set, the panel stays visible. */
    var caption: String? = null
        set(value) {
            // Setting the same caption again returns early and skips a redundant redraw.
            if (field == value) return
            field = value
            updateVisibility()
            invalidate()
        }

    /**
     * Candidates for RANDOM_CORNER only; CENTER and the random modes are never picked.
     */
    private val corners = listOf(
        ClockPosition.BOTTOM_LEFT, ClockPosition.BOTTOM_RIGHT,
        ClockPosition.TOP_LEFT, ClockPosition.TOP_RIGHT,
    )
    /**
     * randomCorner is read only under RANDOM_CORNER, and randomX/randomY only under
     * RANDOM_ANYWHERE; pickRandomSpot rolls all three together.
     */
    private var randomCorner = ClockPosition.BOTTOM_LEFT
    private var randomX = 0.5f
    private var randomY = 0.5f

    /** The panel's position as fractions (0..1) of the free space, or null for the style's position. */
    var customSpot: PointF? = null
        /**
         * Changed only through dragBy, placeFor and clearCustomSpot.
         */
        private set

    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    private val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xDCFFFFFF.toInt()
        typeface = Typeface.create("sans-serif", Typeface.ITALIC)
    }
    private val tintPaint = Paint()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x3CFFFFFF
        strokeWidth = 1f * density // hairline edge
    }
    private val panelRect = RectF()
    private val panelPath = Path() // frosted-panel clip shape
    private var timeText = ""
    private var dateText: String? = null

    /**
     * Fires each minute and on clock or time-zone changes; refreshText reformats the text and
     * invalidates.
     */
    private val timeTicks = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshText()
    }
    private var ticking = false

    private fun updateVisibility() {
        // GONE removes the panel from layout and drawing; a caption alone keeps it visible even
        // with the clock OFF.
        visibility = if (style.content == ClockContent.OFF && caption == null) GONE else VISIBLE
    }

    /** Draws the backdrop inside the panel when background = Blur; null leaves only the tint. */
    var frostedSource: ((Canvas) -> Unit)? = null

    /** True when the style picks a fresh random spot per photo. */
    private fun isRandom() = style.position == ClockPosition.RANDOM_CORNER ||
        style.position == ClockPosition.RANDOM_ANYWHERE

    /**
     * Moves the panel to [spot], or re-randomises it on a new photo when the style is randomised —
     * right away if hidden, or with a fade out and in when shown.
     */
    fun showFor(spot: PointF?, newPhoto: Boolean = true) {
        // Nothing to do without a spot unless a new photo re-rolls a random mode, or when the
        // spot is where the panel already is.
        if (spot == null && customSpot == null && !(isRandom() && newPhoto)) return
        // PointF compares by coordinates, so re-sending the spot already in use does nothing.
        if (spot != null && spot == customSpot) return
        if (visibility != View.VISIBLE) {
            // While hidden there is nothing to fade, so the spot is applied directly.
            placeFor(spot) // not on screen → move silently
            return
        }
        // Fade out, retarget at the midpoint, fade in: the gap hides the jump.
        animate().cancel()
        // placeFor runs only once alpha reaches 0, so the jump is invisible; the fade back in then
        // takes another FADE_MS, 600 ms in total.
        animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            placeFor(spot)
            invalidate()
            animate().alpha(1f).setDuration(FADE_MS)
        }
    }

    /** Retargets the panel for [spot]: a given spot anchors it there; without one a random
     *  style re-randomises. */
    private fun placeFor(spot: PointF?) {
        customSpot = spot
        // A null spot in a non-random mode just clears customSpot, which returns the panel to the
        // style's position.
        if (spot == null && isRandom()) pickRandomSpot()
    }

    /** Whether a touch at ([x], [y]) (view space) lands on the panel, so a drag grabs it. */
    fun boxContains(x: Float, y: Float): Boolean {
        // panelRect is filled in onDraw, so before the first draw this returns false.
        if (visibility != VISIBLE || panelRect.isEmpty) return false
        // A 16 dp slop around the panel makes it easier to grab with a finger.
        val pad = 16f * density
        return x >= panelRect.left - pad && x <= panelRect.right + pad &&
            y >= panelRect.top - pad && y <= panelRect.bottom + pad
    }

    /** Moves the panel by ([dx], [dy]) px (a drag), clamped so it stays fully on screen. */
    fun dragBy(dx: Float, dy: Float) {
        // Inverts onDraw's custom placement (left = margin + fx × rangeX). Example at density 1:
        // width 1000 and panel width 200 give rangeX 1000 − 48 − 200 = 752; left 24 with dx 376
        // gives (24 + 376 − 24) / 752 = 0.5.
        val margin = MARGIN_DP * density
        val rangeX = (width - 2 * margin - panelRect.width()).coerceAtLeast(0f)
        val rangeY = (height - 2 * margin - panelRect.height()).coerceAtLeast(0f)
        // dx and dy are applied to the last drawn panelRect, not to the previous customSpot. When
        // the panel fills the free space, the range is 0 and the fraction falls back to 0.5.
        customSpot = PointF(
            if (rangeX > 0f) ((panelRect.left + dx - margin) / rangeX).coerceIn(0f, 1f) else 0.5f,
            if (rangeY > 0f) ((panelRect.top + dy - margin) / rangeY).coerceIn(0f, 1f) else 0.5f,
        )
        invalidate()
    }

    /** Forgets a dragged spot, returning the panel to the style's position. */
    fun clearCustomSpot() {
        customSpot = null
        invalidate()
    }

    private fun pickRandomSpot() {
        // Always a different corner than before, plus a fresh spot for RANDOM_ANYWHERE.
        randomCorner = corners.filter { it != randomCorner }.random()
        // Both fractions are in [0, 1) and are rolled in every mode, even when unused.
        randomX = Random.nextFloat()
        randomY = Random.nextFloat()
    }

    fun start() {
        // The ticking flag makes start and stop idempotent; unregistering a receiver that was
        // never registered throws.
        if (ticking) return
        ticking = true
        // The time broadcasts come from the system, so a non-exported receiver still receives
        // them.
        ContextCompat.registerReceiver(
            context,
            timeTicks,
            IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Refreshes at once, because the first tick can be up to a minute away.
        refreshText()
    }

    fun stop() {
        if (!ticking) return
        ticking = false
        context.unregisterReceiver(timeTicks)
    }

    private fun refreshText() {
        // Uses the first configured locale and falls back to the JVM default when none is
        // available.
        val locale = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()
        val now = Date()
        val is24Hour = DateFormat.is24HourFormat(context)
        // The skeleton is expanded into the locale's own pattern; in US English "Hm" becomes
        // "HH:mm" and "hm" becomes "h:mm a".
        timeText = format(now, locale, if (is24Hour) "Hm" else "hm")
        dateText = if (style.content == ClockContent.TIME_DATE) {
            // Full weekday, day and full month in locale order. The first letter is title-cased
            // because some locales write weekday names in lower case.
            val date = format(now, locale, "EEEEdMMMM")
            date.replaceFirstChar { it.titlecase(locale) }
        } else null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val showTime = style.content != ClockContent.OFF
        val cap = caption
        // The size is zero before layout, and all geometry below derives from it.
        if ((!showTime && cap == null) || width == 0 || height == 0) return
        val date = if (showTime) dateText else null
        // Size scales off the view; the time is prominent, the rest secondary.
        val textSize = min(width, height) * style.size.timeScale
        timePaint.textSize = textSize
        datePaint.textSize = textSize * 0.30f
        captionPaint.textSize = textSize * if (showTime) 0.24f else 0.30f // standalone caption reads larger
        // A soft black drop shadow lifts the text off bright frames when there is no backing.
        val noBacking = style.background == ClockBackground.NONE
        // A radius of 0 removes the shadow layer, so backed panels draw crisp text.
        timePaint.setShadowLayer(if (noBacking) textSize * 0.06f else 0f, 0f, textSize * 0.02f, 0xA0000000.toInt())
        datePaint.setShadowLayer(if (noBacking) textSize * 0.04f else 0f, 0f, textSize * 0.01f, 0xA0000000.toInt())
        captionPaint.setShadowLayer(if (noBacking) textSize * 0.04f else 0f, 0f, textSize * 0.01f, 0xA0000000.toInt())
        val timeMetrics = timePaint.fontMetrics
        val dateMetrics = datePaint.fontMetrics
        val capMetrics = captionPaint.fontMetrics
        // Ascent is negative, so descent − ascent is the full line height.
        val timeH = if (showTime) timeMetrics.descent - timeMetrics.ascent else 0f
        val dateH = if (date != null) dateMetrics.descent - dateMetrics.ascent else 0f
        val tGap = if (showTime && cap != null) textSize * 0.06f else 0f // breathing room above the caption when stacked under the time
        val capH = if (cap != null) (capMetrics.descent - capMetrics.ascent) + tGap else 0f
        // The panel is as wide as its widest line.
        val textW = max(
            if (showTime) timePaint.measureText(timeText) else 0f,
            max(if (date != null) datePaint.measureText(date) else 0f, if (cap != null) captionPaint.measureText(cap) else 0f),
        )
        // Padding inside the panel; tighter around a caption alone.
        val padX = textSize * (if (showTime) 0.30f else 0.20f)
        val padY = textSize * (if (showTime) 0.15f else 0.10f)
        val panelW = textW + 2 * padX
        val panelH = timeH + dateH + capH + 2 * padY

        // Pick the panel's top-left: a custom spot places it there; otherwise the style's corner,
        // the centre, or the current random pick.
        val margin = MARGIN_DP * density
        val custom = customSpot
        val corner = if (style.position == ClockPosition.RANDOM_CORNER) randomCorner else style.position
        val x = when {
            // The free range is clamped at 0, so a panel larger than the screen sits at the margin
            // instead of a negative offset.
            custom != null -> margin + custom.x * (width - 2 * margin - panelW).coerceAtLeast(0f)
            else -> when (corner) {
                ClockPosition.BOTTOM_LEFT, ClockPosition.TOP_LEFT -> margin
                ClockPosition.BOTTOM_RIGHT, ClockPosition.TOP_RIGHT -> width - margin - panelW
                ClockPosition.CENTER -> (width - panelW) / 2f
                else /* RANDOM_ANYWHERE */ -> margin + randomX * (width - 2 * margin - panelW).coerceAtLeast(0f)
            }
        }
        val y = when {
            custom != null -> margin + custom.y * (height - 2 * margin - panelH).coerceAtLeast(0f)
            else -> when (corner) {
                ClockPosition.TOP_LEFT, ClockPosition.TOP_RIGHT -> margin
                ClockPosition.BOTTOM_LEFT, ClockPosition.BOTTOM_RIGHT -> height - margin - panelH
                ClockPosition.CENTER -> (height - panelH) / 2f
                else /* RANDOM_ANYWHERE */ -> margin + randomY * (height - 2 * margin - panelH).coerceAtLeast(0f)
            }
        }

        panelRect.set(x, y, x + panelW, y + panelH)
        // The corner radius scales with the text: 18% of the time text size.
        val cornerRadius = textSize * 0.18f
        when (style.background) {
            ClockBackground.BLUR -> {
                // Frosted glass: clip to the rounded rect, draw the supplied backdrop, then tint it.
                panelPath.reset()
                panelPath.addRoundRect(panelRect, cornerRadius, cornerRadius, Path.Direction.CW)
                canvas.save()
                canvas.clipPath(panelPath)
                // The backdrop is drawn inside the rounded clip; when it is null, only the tint
                // shows.
                frostedSource?.invoke(canvas)
                tintPaint.color = 0x46000000 // ~27% black to keep the digits legible
                canvas.drawRect(panelRect, tintPaint)
                // Restoring before the border keeps the stroke from being clipped by the panel
                // path.
                canvas.restore()
                canvas.drawRoundRect(panelRect, cornerRadius, cornerRadius, borderPaint)
            }
            ClockBackground.DARK -> {
                tintPaint.color = 0x96000000.toInt()
                canvas.drawRoundRect(panelRect, cornerRadius, cornerRadius, tintPaint)
            }
            ClockBackground.NONE -> Unit // bare text — legibility via the soft shadow above
        }

        val align = when {
            // A dragged spot's horizontal third wins, so the text hugs the grab point.
            custom != null -> when {
                custom.x < 0.25f -> Paint.Align.LEFT
                custom.x > 0.75f -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            else -> when (corner) {
                ClockPosition.BOTTOM_LEFT, ClockPosition.TOP_LEFT -> Paint.Align.LEFT
                ClockPosition.BOTTOM_RIGHT, ClockPosition.TOP_RIGHT -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
        }
        // Paint draws text relative to x according to textAlign, so the anchor has to match the
        // alignment.
        val textX = when (align) {
            Paint.Align.LEFT -> panelRect.left + padX
            Paint.Align.RIGHT -> panelRect.right - padX
            else -> panelRect.centerX()
        }
        timePaint.textAlign = align
        datePaint.textAlign = align
        captionPaint.textAlign = align
        // Each line advances the baseline by −ascent before drawing and by descent after it.
        // Adding tGap before the caption makes the total equal panelH − padY.
        var baseline = panelRect.top + padY
        if (showTime) {
            baseline -= timeMetrics.ascent
            canvas.drawText(timeText, textX, baseline, timePaint)
            baseline += timeMetrics.descent
        }
        if (date != null) {
            baseline -= dateMetrics.ascent
            canvas.drawText(date, textX, baseline, datePaint)
            baseline += dateMetrics.descent
        }
        if (cap != null) {
            baseline += tGap - capMetrics.ascent
            canvas.drawText(cap, textX, baseline, captionPaint)
        }
    }

    /**
     * Builds a new formatter per call, so a locale or 12/24-hour change takes effect on the next
     * refresh.
     */
    private fun format(date: Date, locale: Locale, skeleton: String): String =
        SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(date)

    private companion object {
        // The margin is in dp and is scaled by density; FADE_MS is the duration of each fade
        // direction.
        private const val MARGIN_DP = 24
        private const val FADE_MS = 300L
    }
}
