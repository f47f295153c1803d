/*
 * Lets the user reframe one photo and place its clock, then stores both as that photo's tweak. The
 * photo URI comes from the launching intent. The saved tweak seeds the views before the bitmap
 * arrives, and the bitmap is loaded on a worker thread and handed back through the main-thread
 * handler. One touch layer sends each drag to either the clock or the photo, and the flags it sets
 * decide what Save writes. The clock ticks only between onStart and onStop, and the system bars
 * are kept hidden throughout.
 */
package com.norralix.daliphotoframe

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Where you frame the photo and nudge the clock: drag the photo to pick what
 * gets cropped off, and drag the clock anywhere on screen.
 */
class PhotoEditActivity : AppCompatActivity() {

    /**
     * Used by the loader thread to get the decoded bitmap back onto the UI thread, where views may
     * be touched.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var uri: Uri
    private lateinit var photo: PhotoView
    private lateinit var clock: ClockView
    private lateinit var hint: TextView
    /**
     * True once a focus was already saved or a drag actually moved the photo; otherwise Save
     * stores no focus.
     */
    private var focusEdited = false
    /**
     * Chosen once per gesture, so a drag that starts on the clock keeps moving the clock even
     * after the finger leaves its box.
     */
    private var draggingClock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URI there is nothing to edit, and returning here leaves every lateinit view
        // unset.
        uri = intent.data ?: run { finish(); return }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_photo_edit)

        photo = findViewById(R.id.edit_photo)
        clock = findViewById(R.id.edit_clock)
        hint = findViewById(R.id.edit_hint)

        photo.displayMode = PhotoFrameSettings.displayMode(this)
        clock.style = PhotoFrameSettings.clockStyle(this)

        // The clock's frosted background is drawn from the photo underneath.
        clock.frostedSource = { canvas -> photo.drawFrosted(canvas) }

        // Redraw the clock whenever the photo is reframed.
        photo.onFrameChanged = { clock.invalidate() }

        // Start from what is already saved for this photo.
        val tweak = PhotoTweaks.get(this, uri)
        // A previously saved focus counts as edited, so saving without touching the photo keeps it
        // instead of clearing it.
        focusEdited = tweak.focus != null
        clock.showFor(tweak.clock)

        // The hit test uses the gesture's down point and runs only when the first flag is set, at
        // the start of a drag.
        findViewById<EditTouchView>(R.id.edit_touch).setOnDrag { downX, downY, dx, dy, first ->
            if (first) draggingClock = clock.boxContains(downX, downY)
            if (draggingClock) {
                clock.dragBy(dx, dy)
            } else if (photo.dragBy(dx, dy)) {
                focusEdited = true
            }
        }

        // Reset changes only the on-screen state; nothing is persisted until Save.
        findViewById<View>(R.id.edit_reset).setOnClickListener {
            focusEdited = false
            photo.focus = null
            clock.clearCustomSpot()
        }
        findViewById<View>(R.id.edit_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.edit_save).setOnClickListener {
            // For example, opening a photo with no saved focus and pressing Save without dragging
            // it stores a null focus along with the clock's current custom spot.
            val spot = if (focusEdited) photo.focus else null
            PhotoTweaks.save(this, uri, PhotoTweak(spot, clock.customSpot))
            finish()
        }

        // Load the photo off the main thread.
        val appContext = applicationContext
        // The worker thread uses only the application context for loading, so the decode does not
        // go through the activity.
        Thread {
            val bmp = PhotoLibrary.load(appContext, uri)
            main.post {
                // The activity may have been closed while the photo was decoding, and its views
                // must not be touched then.
                if (isDestroyed) return@post
                if (bmp == null) {
                    // The photo could not be loaded.
                    finish()
                    return@post
                }
                photo.setPhoto(bmp, tweak.focus)
                // Posting to the photo view defers the hint until after the new bitmap has been
                // laid out, so isCropped sees the final size.
                photo.post { updateHint() }
            }
        }.start()

        hideSystemBars()
    }

    override fun onStart() {
        super.onStart()
        clock.start()
    }

    override fun onStop() {
        clock.stop()
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotating reflows the layout, so the hint may change.
        photo.post { updateHint() }
    }

    /**
     * Picks one of four hints from whether the photo is cropped and the clock is visible. For
     * example, a cropped photo with a hidden clock gets edit_hint_no_clock.
     */
    private fun updateHint() {
        val clockShown = clock.visibility == View.VISIBLE
        hint.setText(
            when {
                photo.isCropped && clockShown -> R.string.edit_hint
                photo.isCropped -> R.string.edit_hint_no_clock
                clockShown -> R.string.edit_hint_clock_only
                else -> R.string.edit_hint_nothing
            },
        )
    }

    /**
     * The system bars can come back, for instance after a swipe, so they are hidden again whenever
     * the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Bars shown by a swipe appear only briefly and then hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
