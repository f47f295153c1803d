/*
 * Measures a frame container as a square keyed to its width.
 */
package com.norralix.daliphotoframe

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A FrameLayout whose height always equals its width. */
class SquareFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Reusing the width spec as the height spec gives both axes the same constraint, children
        // included.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
