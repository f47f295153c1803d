/*
 * Renders one photo scaled to the view, either cropped to fill it or fitted whole over a dimmed,
 * blurred, zoomed copy. onDraw picks the mode from displayMode and the photo's shape, then
 * drawScaled places the bitmap and records the crop geometry and drawn rects. startPan drives a
 * linear animator whose fraction panOffset turns into a pixel offset inside the overhang, and
 * dragBy turns finger deltas back into focus fractions from that recorded geometry. drawFrosted
 * reuses the rects of the last onDraw, so it needs a draw first; onFrameChanged tells the frame
 * consumer to re-render after each such change.
 */
package com.norralix.daliphotoframe

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Draws the photo, either cropped to fill the view or fitted whole over a
 * dimmed, blurred copy of itself (see [displayMode]). A cropped photo whose
 * shape doesn't match the screen pans across its overhang over the display
 * duration, alternating direction with each photo; the crop can also be moved
 * by dragging. See focus/startPan/dragBy.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var photo: Bitmap? = null
    /**
     * Built by makeBackdrop on first use and cached until the photo changes or is cleared.
     */
    private var backdrop: Bitmap? = null   // blurred version of the same photo (frost)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x5A000000 } // darken frost 35%
    private val dst = RectF()

    /** Fired when the rendered frame becomes stale: a photo set or cleared, the
     *  crop moved, a pan tick while a photo is panning, or a view resize. */
    var onFrameChanged: (() -> Unit)? = null

    /**
     * True from setPhoto until clearPhoto; it does not depend on the view having been drawn.
     */
    val hasPhoto: Boolean get() = photo != null

    /** how to fill the screen */
    var displayMode = DisplayMode.FILL
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * The pan is stopped first so no animator tick repaints or fires onFrameChanged for a photo
     * that is gone.
     */
    fun clearPhoto() {
        stopPan()
        photo = null
        backdrop = null
        invalidate()
        onFrameChanged?.invoke()
    }

    fun setPhoto(bitmap: Bitmap, focus: PointF? = null) {
        stopPan()
        photo = bitmap
        // A missing focus centers the crop on both axes.
        focusX = focus?.x ?: 0.5f
        focusY = focus?.y ?: 0.5f
        backdrop = null            // made lazily, only when needed
        // With panDurationMs at 0, panOffset gets zero travel, so until startPan the crop sits
        // still at the focus.
        panFraction = 0.5f
        panDurationMs = 0
        invalidate()
        onFrameChanged?.invoke()
    }

    /** where in the photo the crop is centered, as fractions 0..1 on each axis */
    private var focusX = 0.5f
    private var focusY = 0.5f
    var focus: PointF?
        get() = PointF(focusX, focusY)
        set(value) {
            focusX = value?.x ?: 0.5f
            focusY = value?.y ?: 0.5f
            invalidate()
            onFrameChanged?.invoke()
        }

    // geometry of the last draw, for dragging (crop mode only)
    private var lastPanRange = 0f
    private var lastCropped = false
    private var lastScaledW = 0f
    private var lastScaledH = 0f
    private var lastOffsetX = 0f
    private var lastOffsetY = 0f

    /**
     * The half-pixel threshold treats a rounding-sized overhang as no overhang.
     */
    val isCropped: Boolean get() = lastCropped && lastPanRange > 0.5f

    /**
     * Move the visible window by a finger delta: dragging right reveals what's to
     * the left, so the crop center moves by the inverse. Returns whether it applied
     * (letterboxed or stationary photos can't be dragged).
     */
    fun dragBy(dx: Float, dy: Float): Boolean {
        if (!isCropped) return false
        // The overhang on each axis comes from the last drawn size, so a drag before the first
        // crop draw is refused by isCropped.
        val rangeX = lastScaledW - width
        val rangeY = lastScaledH - height
        if (rangeX > 0.5f) {
            // The new offset is the old one minus the finger delta, kept inside the overhang.
            // Example: lastScaledW 1600, width 1000, lastOffsetX 300, dx 100 gives offset 200 and
            // focusX (200 + 500) / 1600 = 0.4375.
            val offset = (lastOffsetX - dx).coerceIn(0f, rangeX)
            // Inverts the focusX * w - width / 2 term that panOffset uses as its wanted offset.
            focusX = (offset + width / 2f) / lastScaledW
        }
        if (rangeY > 0.5f) {
            val offset = (lastOffsetY - dy).coerceIn(0f, rangeY)
            focusY = (offset + height / 2f) / lastScaledH
        }
        invalidate()
        onFrameChanged?.invoke()
        return true
    }

    // pan progress: 0..1, its direction alternating with each startPan
    private var panAnimator: ValueAnimator? = null
    private var panDurationMs = 0L
    /** direction of the current pan, flipped by each startPan */
    private var panForward = false
    private var panFraction = 0.5f
    /**
     * Pan speed cap in pixels per second, derived from the display density.
     */
    private val maxPanSpeedPx = MAX_PAN_SPEED_DP_PER_S * resources.displayMetrics.density

    /**
     * Start the Ken Burns pan for one photo: runs from the start of the sweep,
     * in the direction opposite the previous pan's, over the display duration.
     * A photo that fits the screen has nothing to pan and stays put.
     */
    fun startPan(durationMs: Long) {
        stopPan()
        // Flipping before the new sweep makes consecutive photos pan in opposite directions.
        panForward = !panForward
        panDurationMs = durationMs
        // The sweep starts at its beginning; panOffset maps fraction 0 to the start or the end
        // depending on panForward.
        panFraction = 0f
        panAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener {
                panFraction = it.animatedValue as Float
                // lastPanRange comes from the last draw, so a fitted or same-shape photo does not
                // trigger redraws every frame.
                if (lastPanRange > 0.5f) { // only repaint when there is something to pan
                    invalidate()
                    onFrameChanged?.invoke()
                }
            }
            start()
        }
        // Redraws once so the jump from the resting offset to the start of the sweep shows right
        // away.
        invalidate()
    }

    /** stop any playing pan animation */
    fun stopPan() {
        panAnimator?.cancel()
        panAnimator = null
    }

    // a resize can change how the photo lays out - let the frame consumer
    // re-render against the real size
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only notifies; the new size is used by the next onDraw.
        onFrameChanged?.invoke()
    }

    /** where the photo and the backdrop were drawn in the last draw */
    private val photoDst = RectF()
    private val backdropDst = RectF()

    /**
     * Paint the blurred backdrop into the rects of the last draw: when the photo
     * was fitted, first the dimmed backdrop behind it, then the blur in place of
     * the photo itself.
     */
    fun drawFrosted(canvas: Canvas) {
        val bmp = photo ?: return
        // Shares the cache with onDraw, so whichever runs first builds the backdrop.
        val blur = backdrop ?: makeBackdrop(bmp).also { backdrop = it }
        // In crop mode only the photo rect was drawn, so only that area is replaced by the blur.
        if (!lastFill) {
            canvas.drawBitmap(blur, null, backdropDst, bitmapPaint)
            canvas.drawRect(backdropDst, dimPaint)
        }
        canvas.drawBitmap(blur, null, photoDst, bitmapPaint)
    }

    override fun onDetachedFromWindow() {
        stopPan() // don't keep looping while the activity is gone
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = photo ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        // An unlaid-out view has zero size; drawing would divide the scales by nothing useful.
        if (vw <= 0 || vh <= 0) return
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()

        // Example: a 1920x1080 view and a 4000x3000 photo give ratios 0.48 and 0.36, so fillScale
        // 0.48 and fitScale 0.36.
        val fillScale = maxOf(vw / bw, vh / bh) // smallest scale that fills the screen
        val fitScale = minOf(vw / bw, vh / bh)  // smallest scale that shows it whole
        // aspect ratios within 1% count as "same shape"
        val sameShape = fitScale / fillScale > ALMOST_SAME_SHAPE

        // whether to crop the photo to fill the screen; always in FILL mode
        lastFill = when (displayMode) {
            DisplayMode.FILL -> true
            DisplayMode.FIT -> sameShape
            // fitScale / fillScale is the fraction of the filled photo that stays visible; in the
            // example it is 0.75, which is just enough to crop in AUTO.
            DisplayMode.AUTO -> fitScale / fillScale >= MIN_VISIBLE_FRACTION_FOR_CROP
        }

        if (lastFill) {
            drawScaled(canvas, bmp, bw, bh, fillScale, pan = true)
            // Saved so drawFrosted can paint the blur exactly over the cropped photo.
            photoDst.set(dst) // exactly what drawScaled drew
            return
        }

        // FIT BLUR: draw a zoomed-to-fill blurred copy as backdrop, then scale the
        // real photo down to fit on top of it. Neither pans, so the photo is
        // centered.
        lastPanRange = 0f
        lastCropped = false
        val blur = backdrop ?: makeBackdrop(bmp).also { backdrop = it }
        // The backdrop is scaled to fill the view and centered, with no pan.
        drawScaled(canvas, blur, blur.width.toFloat(), blur.height.toFloat(),
            maxOf(vw / blur.width, vh / blur.height))
        backdropDst.set(dst)
        // The dim covers the whole view, not just backdropDst, so any sliver the backdrop leaves
        // is darkened too.
        canvas.drawRect(0f, 0f, vw, vh, dimPaint) // dim the backdrop
        drawScaled(canvas, bmp, bw, bh, fitScale)
        photoDst.set(dst)
    }

    // whether the last draw cropped the photo to fill the view
    private var lastFill = true

    /**
     * Draw a photo scaled by `scale`: with `pan`, an axis that overflows the
     * screen is panned (and the crop geometry remembered for dragging); any
     * other axis is centered.
     */
    private fun drawScaled(canvas: Canvas, bmp: Bitmap,
                           bw: Float, bh: Float, scale: Float, pan: Boolean = false) {
        val w = bw * scale
        val h = bh * scale
        // Negative values mean the scaled photo overhangs the view on that axis; the size of the
        // overhang is the pan range.
        val spareX = width - w
        val spareY = height - h
        // Overhanging axes are shifted left or up by the pan offset; the others are centered,
        // which for a fitted photo leaves equal bars.
        val left = if (pan && spareX < 0) -panOffset(-spareX,
            (focusX * w - width / 2f))
        else spareX / 2f
        val top = if (pan && spareY < 0) -panOffset(-spareY,
            (focusY * h - height / 2f))
        else spareY / 2f
        if (pan) {
            // The larger overhang decides whether there is anything to pan or drag; fills scale by
            // the larger ratio, so at most one axis overhangs by more than rounding.
            lastPanRange = maxOf(-spareX, -spareY).coerceAtLeast(0f)
            lastCropped = true
            lastScaledW = w
            lastScaledH = h
            // Stored as positive offsets into the photo so dragBy can subtract finger deltas from
            // them.
            lastOffsetX = -left.coerceAtMost(0f)
            lastOffsetY = -top.coerceAtMost(0f)
        }
        dst.set(left, top, left + w, top + h)
        canvas.drawBitmap(bmp, null, dst, bitmapPaint)
    }

    /** Offset into the overhang `range` for the current pan position: the sweep
     *  is limited by the maximum pan speed over the display duration and
     *  centered on `wanted` where the range allows. */
    private fun panOffset(range: Float, wanted: Float): Float {
        // Example: density 2 gives 40 px/s, so a 5000 ms display allows 200 px of travel.
        val travel = maxPanSpeedPx * panDurationMs / 1000f     // px we are allowed to move
        val span = minOf(range, travel)                        // px we will actually move
        // With range 300, span 200 and wanted 150, the sweep starts at 50, inside 0..100, and runs
        // from 50 to 250; when span equals range the start is always 0 and the whole overhang is
        // swept.
        val start = (wanted.coerceIn(0f, range) - span / 2f)
            .coerceIn(0f, range - span)
        // A backward pan sweeps the same segment from its far end.
        return start + span * (if (panForward) panFraction else 1f - panFraction)
    }

    private fun makeBackdrop(bmp: Bitmap): Bitmap {
        val w = BLUR_WIDTH
        // The backdrop is BLUR_WIDTH wide with the photo's aspect ratio, at least one row; a
        // 4000x3000 photo gives 96x72.
        val h = max(1, (w.toFloat() * bmp.height / bmp.width).roundToInt())
        val low = Bitmap.createScaledBitmap(bmp, w, h, true)
        val pixels = IntArray(w * h)
        low.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can hand back the source itself, which must not be recycled here.
        if (low !== bmp) low.recycle()
        // box blur = the classic fast approximation of a gaussian when applied
        // a few times; plenty soft for a backdrop nobody looks closely at
        val tmp = IntArray(pixels.size)
        // Each repeat blurs rows into tmp and then columns back into pixels, so the result always
        // ends in pixels.
        repeat(BLUR_PASSES) {
            boxBlur(pixels, tmp, w, h, horizontal = true)
            boxBlur(tmp, pixels, w, h, horizontal = false)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, horizontal: Boolean) {
        // The same routine serves rows and columns by swapping which index walks along the line.
        val span = if (horizontal) w else h // axis we slide along
        val lines = if (horizontal) h else w
        val window = 2 * BLUR_RADIUS + 1
        for (line in 0 until lines) {
            var r = 0; var g = 0; var b = 0
            // pixel at position p on this line, clamped to the edges
            fun at(p: Int): Int {
                // Edge pixels are repeated past the ends, so borders keep their color instead of
                // fading.
                val q = p.coerceIn(0, span - 1)
                return if (horizontal) src[line * w + q] else src[q * w + line]
            }
            // Primes the running sums with the window centered on position 0.
            for (k in -BLUR_RADIUS..BLUR_RADIUS) at(k).let {
                r += (it shr 16) and 0xFF
                g += (it shr 8) and 0xFF
                b += it and 0xFF
            }
            for (p in 0 until span) {
                // Each channel is the integer mean of the window; alpha is forced opaque. A sum is
                // at most window * 255, so it cannot overflow.
                val out = (0xFF shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
                if (horizontal) dst[line * w + p] = out else dst[p * w + line] = out
                // slide the window one position forward: drop trailing, add leading
                val leaving = at(p - BLUR_RADIUS); val entering = at(p + BLUR_RADIUS + 1)
                r += ((entering shr 16) and 0xFF) - ((leaving shr 16) and 0xFF)
                g += ((entering shr 8) and 0xFF) - ((leaving shr 8) and 0xFF)
                b += (entering and 0xFF) - (leaving and 0xFF)
            }
        }
    }

    private companion object {
        const val BLUR_WIDTH = 96        // px - the blur is invisible, so tiny is cheap
        const val BLUR_RADIUS = 4        // px in the downscaled space
        const val BLUR_PASSES = 3        // 3 box blurs ~ gaussian
        const val MAX_PAN_SPEED_DP_PER_S = 20f
        /** in AUTO mode a photo with less visible fraction than this is shown
         *  fit (frosted) instead */
        const val MIN_VISIBLE_FRACTION_FOR_CROP = 0.75f
        /** aspect ratios within this of 1.0 are "same shape" in FIT mode */
        const val ALMOST_SAME_SHAPE = 0.99f
    }
}
