/*
 * Defines the slideshow's picture-to-picture effects and installs them on a ViewAnimator. applyTo
 * resolves RANDOM, builds a fresh enter/exit pair through the companion's builders and sets them
 * as the in and out animations used by the next view switch.
 */
package com.norralix.daliphotoframe

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ViewAnimator

/** Picture-to-picture transitions for the slideshow. */
enum class Transition(override val title: Int) : Choice {
    FADE(R.string.transition_fade),
    SLIDE(R.string.transition_slide),
    ZOOM(R.string.transition_zoom),
    FADE_BLACK(R.string.transition_fade_black),
    RANDOM(R.string.transition_random);

    /** Applies this transition's enter/exit animations to a two-view switcher. */
    fun applyTo(animator: ViewAnimator, backwards: Boolean) {
        // RANDOM is re-rolled on every call and left out of the pool, so it always resolves to one
        // of the four real effects.
        val effective =
            if (this == RANDOM) listOf(FADE, SLIDE, ZOOM, FADE_BLACK).random() else this
        val (enter, exit) = effective.animations(backwards)
        animator.inAnimation = enter
        animator.outAnimation = exit
    }

    private fun animations(backwards: Boolean): Pair<Animation, Animation> = when (this) {
        // RANDOM only lands here if animations is called on it directly; applyTo never does, but
        // when needs the branch to be exhaustive.
        FADE, RANDOM ->
            fade(0f, 1f, FADE_MS) to fade(1f, 0f, FADE_MS)
        SLIDE -> {
            // Forwards, the new photo enters from one parent width to the right (x 1 to 0) while
            // the old leaves left (0 to -1); backwards mirrors both.
            val d = if (backwards) -1f else 1f
            slide(d, 0f) to slide(0f, -d)
        }
        ZOOM -> {
            // The incoming photo scales down from oversized while fading up;
            // the outgoing one simply fades.
            val enter = AnimationSet(true).apply {
                // The set shares its interpolator, so this deceleration drives both the fade and
                // the scale.
                interpolator = DecelerateInterpolator()
                addAnimation(fade(0f, 1f, ZOOM_MS))
                addAnimation(scale(1.15f, 1f, ZOOM_MS))
            }
            enter to fade(1f, 0f, ZOOM_MS)
        }
        FADE_BLACK -> {
            // Sequential: the old photo darkens out, then the new one
            // brightens in after a delay — never double-exposed.
            val enter = fade(0f, 1f, FADE_BLACK_MS / 2).apply { startOffset = FADE_BLACK_MS / 2 }
            enter to fade(1f, 0f, FADE_BLACK_MS / 2)
        }
    }

    private companion object {
        const val FADE_MS = 800L
        const val SLIDE_MS = 700L
        const val ZOOM_MS = 1200L
        const val FADE_BLACK_MS = 1400L

        fun fade(from: Float, to: Float, ms: Long) = AlphaAnimation(from, to).apply {
            duration = ms
        }

        /**
         * Fractions are of the parent's width; the vertical position stays fixed at 0.
         */
        fun slide(fromXFraction: Float, toXFraction: Float) =
            TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromXFraction,
                Animation.RELATIVE_TO_PARENT, toXFraction,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f
            ).apply {
                duration = SLIDE_MS
                interpolator = DecelerateInterpolator(1.5f)
            }

        /**
         * A pivot of 0.5 relative to the view itself scales about its centre.
         */
        fun scale(from: Float, to: Float, ms: Long) =
            ScaleAnimation(
                from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply { duration = ms }
    }
}
