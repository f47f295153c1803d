/*
 * Holds one photo's framing: an optional crop focus and clock position, with isEmpty when neither
 * is set.
 */
package com.norralix.daliphotoframe

import android.graphics.PointF

/**
 * How one photo is framed: its crop focus and where the clock sits, each as a point
 * in 0..1 fractions, or null when not set.
 */
data class PhotoTweak(val focus: PointF? = null, val clock: PointF? = null) {
    val isEmpty: Boolean
        get() = focus == null && clock == null
}
