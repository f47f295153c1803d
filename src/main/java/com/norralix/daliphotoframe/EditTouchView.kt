/*
 * A transparent full-screen layer that turns each finger drag into a stream of deltas for the
 * photo editor, marking the first one of every gesture.
 */
package com.norralix.daliphotoframe

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Reports every move of a drag as (downX, downY, dx, dy, first): where the gesture began, how far
 * the finger moved since the last report, and whether this is the gesture's first report.
 */
class EditTouchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var onDrag: ((Float, Float, Float, Float, Boolean) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var first = true

    fun setOnDrag(listener: (downX: Float, downY: Float, dx: Float, dy: Float, first: Boolean) -> Unit) {
        onDrag = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                first = true
            }
            MotionEvent.ACTION_MOVE -> {
                onDrag?.invoke(downX, downY, event.x - lastX, event.y - lastY, first)
                first = false
                lastX = event.x; lastY = event.y
            }
        }
        return true
    }
}
