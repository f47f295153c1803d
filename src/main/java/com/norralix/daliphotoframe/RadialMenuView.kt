/*
 * Shows a long-press radial menu drawn over the whole view. While the menu is closed, touches go
 * to a GestureDetector: a long press calls open, which records the anchor, runs layoutItems and
 * animates progress toward 1, while a single tap goes to onTap. While it is open, onTouchEvent
 * handles touches itself, using itemAt to highlight and select items, and close animates progress
 * back to 0. onDraw moves every item from the anchor to its laid-out position by progress, so one
 * animated value drives the position, size and fade of the whole menu.
 */
package com.norralix.daliphotoframe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.appcompat.content.res.AppCompatResources
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * A radial (pie-style) context menu.
 *
 * A long press opens the menu with its items fanned out around the finger; dragging
 * to an item and releasing triggers it. A touch outside the items while open
 * dismisses it. Items are laid out around the press point and the whole fan is
 * shifted back inside the view if it sticks out.
 */
class RadialMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Holds one entry; x and y are written only by layoutItems and are read by itemAt and onDraw
     * as the fully open position.
     */
    private class Item(
        val icon: Drawable,
        val label: String,
        val color: Int,
        val onSelected: () -> Unit,
    ) {
        /** Laid-out position, already shifted inside the view. */
        var x = 0f
        var y = 0f
    }

    /**
     * List indices are the values held in highlighted and returned by itemAt; layoutItems moves
     * positions but never reorders this list.
     */
    private val items = ArrayList<Item>()

    /**
     * Converts the dp sizes below to pixels; at density 2, itemRadius is 72 px.
     */
    private val density = resources.displayMetrics.density
    /** Distance from the press point to each item's center (larger when crowded). */
    private val orbitRadius get() = (if (items.size > 3) 135f else 100f) * density
    /** Item circle radius at full scale. */
    private val itemRadius = 36f * density
    /**
     * Radius of the ring drawn at the press point, scaled by progress in onDraw.
     */
    private val anchorRadius = 24f * density
    /**
     * Half the side of the icon's square bounds at full scale, scaled together with its circle.
     */
    private val iconHalf = 14f * density
    /** Minimum breathing room between an item and the screen edge. */
    private val edgeMargin = 12f * density

    /** Whether the menu is showing; every change is reported through [onOpenChanged]. */
    var isOpen = false
        /**
         * Reports only real changes, so listeners never see the same state twice in a row.
         */
        private set(value) {
            if (field != value) {
                field = value
                onOpenChanged?.invoke(value)
            }
        }
    /** True while a finger is pressed on the open menu. */
    private var tracking = false
    private var anchorX = 0f
    private var anchorY = 0f
    /**
     * Index into items of the highlighted entry, or -1 for none; onDraw draws it 1.18 times
     * larger.
     */
    private var highlighted = -1

    /** Animation progress; drives both opening and closing (may overshoot 1). */
    private var progress = 0f
    /**
     * Kept so that a new animation can cancel the running one before taking over progress.
     */
    private var animator: ValueAnimator? = null

    /** Fired on a single tap while the menu is closed. */
    var onTap: ((x: Float, y: Float) -> Unit)? = null

    /** Fired whenever the menu opens or closes, so others can back off. */
    var onOpenChanged: ((Boolean) -> Unit)? = null

    /**
     * Opaque black; onDraw lowers its alpha before painting the veil.
     */
    private val dimPaint = Paint().apply { color = 0xFF000000.toInt() }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        color = 0xFFFFFFFF.toInt()
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.scaledDensity
        setShadowLayer(4f * density, 0f, 1f * density, 0xFF000000.toInt())
    }

    /**
     * requireNotNull throws if the resource yields no drawable; mutate() lets onDraw change this
     * icon's alpha and bounds without sharing that state with other users of the same resource.
     */
    fun addItem(iconRes: Int, label: String, color: Int, onSelected: () -> Unit) {
        val icon = requireNotNull(AppCompatResources.getDrawable(context, iconRes)).mutate()
        items += Item(icon, label, color, onSelected)
    }

    /**
     * Returns early when already closed. Otherwise it clears tracking and the highlight at once,
     * so touches stop acting immediately while the 150 ms fade runs from the current progress down
     * to 0.
     */
    fun close() {
        if (!isOpen) return
        isOpen = false
        tracking = false
        highlighted = -1
        animateTo(0f, 150, DecelerateInterpolator())
    }

    // ---- gesture detection ----

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown keeps the detector receiving the rest of the gesture, which
        // it needs in order to report long presses and taps.
        override fun onDown(e: MotionEvent) = true

        // Since open sets isOpen, the same finger's later move and up events reach the open branch
        // of onTouchEvent, which the tracking flag below turns into highlighting and selection.
        override fun onLongPress(e: MotionEvent) {
            if (!isOpen && items.isNotEmpty()) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                open(e.x, e.y)
                // Keep tracking until the finger lifts: releasing over an item selects it,
                // lifting anywhere else just clears the highlight.
                tracking = true
            }
        }

        // Reached only while closed, because the detector is fed only then; the tap is always
        // consumed.
        override fun onSingleTapUp(e: MotionEvent) = true.also { onTap?.invoke(e.x, e.y) }
    })

    /**
     * The highlight is reset before the 260 ms overshoot animation starts, and that animation
     * carries progress briefly past 1.
     */
    private fun open(x: Float, y: Float) {
        anchorX = x
        anchorY = y
        layoutItems(x, y)
        highlighted = -1
        isOpen = true
        animateTo(1f, 260, OvershootInterpolator(1.4f))
    }

    /** Places items in a fan around the press point, shifted back on-screen if needed. */
    private fun layoutItems(x: Float, y: Float) {
        // Room under the lowest item for its label, which onDraw places 1.4 text sizes below the
        // circle.
        val labelGap = labelPaint.textSize * 2f
        // Reach of the ring from the press point to an item's far edge plus margin; with four
        // items at density 1 this is 135 + 36 + 12 = 183 px.
        val reach = orbitRadius + itemRadius + edgeMargin
        val cx = width / 2f
        val cy = height / 2f

        // Point the fan upward when the whole ring fits above and to both sides of the
        // press point, otherwise toward the center of the view.
        val fitsAbove = y - reach >= 0f && x - reach >= 0f && x + reach <= width
        // Screen y grows downward, so -90 degrees points up; on a square view a press in the
        // bottom-left corner gives about -45 degrees, toward the upper right.
        val center = if (fitsAbove) -90.0 else
            Math.toDegrees(atan2((cy - y).toDouble(), (cx - x).toDouble()))
        // A single item sits dead center (the fan formula would divide by zero).
        val span = if (items.size == 1) 0.0 else min(160.0, (items.size - 1) * 70.0)

        // Spreads items evenly over span around center; three items get 140 degrees (center - 70,
        // center, center + 70), while four hit the 160 cap with gaps of about 53.3 degrees.
        items.forEachIndexed { i, item ->
            val a = if (items.size == 1) center else center - span / 2 + i * span / (items.size - 1)
            val rad = Math.toRadians(a)
            // At -90 degrees cos is 0 and sin is -1, so the item sits straight above the press
            // point at orbitRadius.
            item.x = x + (orbitRadius * cos(rad)).toFloat()
            item.y = y + (orbitRadius * sin(rad)).toFloat()
        }

        // Keep items ordered left to right (top to bottom when stacked vertically) by
        // reversing the positions if the fan came out the other way round. One pixel of
        // slack absorbs rounding differences between mirrored angles.
        if (items.size > 1) {
            val first = items.first()
            val last = items.last()
            // Decides from the two end items only; equal x within a pixel falls back to comparing
            // y.
            val flipped = first.x > last.x + 1f ||
                (abs(first.x - last.x) <= 1f && first.y > last.y)
            if (flipped) {
                // Positions are swapped, not items, so indices and the order of insertion stay the
                // same while the places are mirrored.
                val positions = items.map { it.x to it.y }.reversed()
                items.forEachIndexed { i, item ->
                    item.x = positions[i].first
                    item.y = positions[i].second
                }
            }
        }

        // Nudge the whole ring back inside the screen if the fan stuck out of it.
        val left = items.minOf { it.x } - itemRadius - edgeMargin
        val right = items.maxOf { it.x } + itemRadius + edgeMargin
        val top = items.minOf { it.y } - itemRadius - edgeMargin
        // The bottom reserves labelGap rather than edgeMargin so that the lowest labels stay on
        // screen.
        val bottom = items.maxOf { it.y } + itemRadius + labelGap
        // The ring moves only by the overflow; when both sides overflow, the left or top edge
        // takes precedence.
        val shiftX = when { left < 0f -> -left; right > width -> width - right; else -> 0f }
        val shiftY = when { top < 0f -> -top; bottom > height -> height - bottom; else -> 0f }
        items.forEach {
            it.x += shiftX
            it.y += shiftY
        }
    }

    /**
     * Starting from the current progress lets a close during opening reverse from wherever the
     * menu is.
     */
    private fun animateTo(target: Float, duration: Long, interpolator: TimeInterpolator) {
        // Cancelling runs the old animator's end listener; if it was closing, that zeroes progress
        // before ofFloat reads it.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(progress, target).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Snaps to exactly 0 after a close, so the progress <= 0 check in onDraw stops
                    // all drawing.
                    if (target == 0f) progress = 0f
                    invalidate()
                }
            })
            start()
        }
    }

    /** Index of the item under (x, y), or -1. Generous radius for easy selection. */
    private fun itemAt(x: Float, y: Float): Int {
        // Returns the first item within 1.25 × itemRadius (45 dp); where hit areas overlap, the
        // lower index wins.
        items.forEachIndexed { i, item ->
            if (hypot(x - item.x, y - item.y) <= itemRadius * 1.25f) return i
        }
        return -1
    }

    private fun setHighlighted(index: Int) {
        // Repeats return early, so the haptic tick fires only when the finger enters a different
        // item, not on every move.
        if (highlighted == index) return
        highlighted = index
        if (index >= 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        invalidate()
    }

    private fun select(index: Int) {
        // The item is read before close(), and its callback runs with isOpen already false.
        val item = items[index]
        close()
        item.onSelected()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Size changed — close rather than show a menu laid out for the old geometry.
        if (isOpen) close()
    }

    // ---- touch handling while open ----

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isOpen) {
            gestures.onTouchEvent(event)   // catches long-press and opens us
            return true
        }
        // Open: we own the whole screen until the menu closes.
        val hit = itemAt(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A fresh touch while open: on an item it starts tracking, elsewhere it dismisses.
                if (hit < 0) close() else {
                    tracking = true
                    setHighlighted(hit)
                }
            }
            // Moving off every item sets the highlight to -1 instead of keeping the last one.
            MotionEvent.ACTION_MOVE -> if (tracking) setHighlighted(hit)
            // Only a tracked press can select, so a highlight alone never triggers an item.
            MotionEvent.ACTION_UP -> if (tracking) {
                tracking = false
                if (hit >= 0) select(hit) else setHighlighted(-1)   // lifted outside: nothing selected
            }
            // A cancelled gesture ends tracking without selecting anything.
            MotionEvent.ACTION_CANCEL -> {
                tracking = false
                setHighlighted(-1)
            }
        }
        // Consuming every event keeps the rest of each touch stream coming to this view.
        return true
    }

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn once the menu is fully closed.
        if (progress <= 0f) return
        // This clamped copy sets alpha only; positions and sizes below use the raw progress, so
        // the overshoot past 1 briefly enlarges and spreads the fan.
        val p = progress.coerceIn(0f, 1f)
        val alpha = (p * 255).toInt()

        // Veil behind the menu, at most about 40% opaque.
        dimPaint.alpha = alpha * 100 / 255
        // drawPaint fills the whole canvas; halfway through, alpha 127 gives 127 * 100 / 255 = 49.
        canvas.drawPaint(dimPaint)

        // Anchor ring at the press point.
        strokePaint.alpha = alpha
        canvas.drawCircle(anchorX, anchorY, anchorRadius * progress, strokePaint)

        labelPaint.alpha = alpha
        items.forEachIndexed { i, item ->
            val curX = anchorX + (item.x - anchorX) * progress
            val curY = anchorY + (item.y - anchorY) * progress
            val scale = progress * if (i == highlighted) 1.18f else 1f
            val radius = itemRadius * scale

            fillPaint.color = item.color
            fillPaint.alpha = alpha
            canvas.drawCircle(curX, curY, radius, fillPaint)
            // The outline reuses strokePaint, whose alpha was set for the anchor ring above.
            canvas.drawCircle(curX, curY, radius, strokePaint)

            // Icon bounds are integer pixels centered on the circle, so they shrink and grow with
            // it.
            val half = (iconHalf * scale).toInt()
            item.icon.setBounds(curX.toInt() - half, curY.toInt() - half, curX.toInt() + half, curY.toInt() + half)
            item.icon.alpha = alpha
            item.icon.draw(canvas)

            // This baseline falls within the two text sizes that layoutItems reserves as labelGap.
            canvas.drawText(item.label, curX, curY + radius + labelPaint.textSize * 1.4f, labelPaint)
        }
    }
}
