/*
 * The frame: the launcher activity, and the screen that ScreenSchedule.openFrame and the wake-up
 * alarm bring back. It walks the album through a Playlist, loads each photo off the main thread
 * into the hidden PhotoView of a two-view ViewAnimator and flips to it through the chosen
 * Transition, then pans it over the slide interval. The ClockView panel sits on top, frosted from
 * the photo on screen and captioned from PhotoInfos. A RadialMenuView over everything takes the
 * touches: a tap steps, a long press opens the menu. The night window dims the screen or lets it go
 * off, and is re-checked whenever it next changes.
 */
package com.norralix.daliphotoframe

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The photo frame itself: a slideshow of the album with a clock. */
class MainActivity : AppCompatActivity() {

    private val main = Handler(Looper.getMainLooper())
    private val playlist = Playlist()
    /** Loads photos one at a time, in order; a newer request makes an older result stale. */
    private val loader: ExecutorService = Executors.newSingleThreadExecutor()
    private var loadSeq = 0

    private lateinit var switcher: ViewAnimator
    private lateinit var clock: ClockView
    private lateinit var menu: RadialMenuView
    private lateinit var empty: TextView

    /** The photo on screen, or null before the first one. */
    var current: Uri? = null
        private set
    private var menuOpen = false
    private var sheetOpen = false
    private var screenOff = false
    private var indexing: Thread? = null
    /** The framing the photo on screen was shown with, to see an edit saved for it meanwhile. */
    private var shownTweak: PhotoTweak? = null
    /** A downloaded update waiting for the user to allow installs; installed on the next start. */
    private var pendingInstall: File? = null

    private val advance = Runnable { step(backwards = false) }
    private val nightCheck = Runnable { applyNight() }
    /** A photo sent over Wi-Fi goes on screen at once. */
    private val onWifiPhoto: (Uri) -> Unit = { uri -> show(uri, backwards = false, arrived = true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        switcher = findViewById(R.id.frame_switcher)
        clock = findViewById(R.id.frame_clock)
        menu = findViewById(R.id.frame_menu)
        empty = findViewById(R.id.frame_empty)

        ScreenSchedule.showOverLockScreen(this)
        ScreenSchedule.scheduleWakeUp(this)

        // A tap on the left third steps back, anywhere else forward.
        menu.onTap = { x, _ -> step(backwards = x < menu.width / 3f) }
        menu.onOpenChanged = { open ->
            menuOpen = open
            scheduleNext()
        }
        menu.addItem(R.drawable.ic_photo, getString(R.string.menu_this_photo), 0xFF00796B.toInt()) { openSheet() }
        menu.addItem(R.drawable.ic_photos, getString(R.string.menu_photos), 0xFF1565C0.toInt()) {
            startActivity(Intent(this, PhotoSourcesActivity::class.java))
        }
        menu.addItem(R.drawable.ic_settings, getString(R.string.menu_settings), 0xFF6A1B9A.toInt()) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        WifiPhotoServer.addListener(onWifiPhoto)
        WifiPhotoServer.startIfEnabled(this)
        if (StorageSpace.shouldWarn(this)) {
            Toast.makeText(this, R.string.storage_low_warning, Toast.LENGTH_LONG).show()
        }
        checkForUpdate()
        hideSystemBars()
    }

    override fun onStart() {
        super.onStart()
        // Settings changed on another screen apply when the frame comes back.
        clock.style = PhotoFrameSettings.clockStyle(this)
        playlist.order = PhotoFrameSettings.photoOrder(this)
        clock.start()
        applyNight()
        indexInBackground()
        pendingInstall?.let { if (Updates.install(this, it)) pendingInstall = null }
        val shown = current
        if (shown == null || shown !in album()) step(backwards = false)
        else if (PhotoTweaks.get(this, shown) != shownTweak) show(shown, backwards = false, arrived = false)
        else scheduleNext()
    }

    override fun onStop() {
        clock.stop()
        main.removeCallbacks(advance)
        main.removeCallbacks(nightCheck)
        indexing?.interrupt()
        super.onStop()
    }

    override fun onDestroy() {
        WifiPhotoServer.removeListener(onWifiPhoto)
        loader.shutdownNow()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> step(backwards = true)
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT -> step(backwards = false)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /** The photos the frame shows: the whole library but the hidden ones. */
    private fun album(): List<Uri> {
        val marks = PhotoMarks.all(this)
        return PhotoLibrary.photos(this).filter { marks[it.toString()] != PhotoMark.HIDDEN }
    }

    /** Moves to the next photo, or back to the one before it. */
    private fun step(backwards: Boolean) {
        main.removeCallbacks(advance)
        val album = album()
        val uri = if (backwards) {
            playlist.previous(album) ?: return scheduleNext()
        } else {
            val today = if (PhotoFrameSettings.onThisDay(this)) PhotoInfos.onThisDay(this, album) else emptySet()
            playlist.next(album, PhotoMarks.all(this), today)
        }
        empty.visibility = if (uri == null) View.VISIBLE else View.GONE
        if (uri == null) {
            current = null
            for (i in 0 until switcher.childCount) (switcher.getChildAt(i) as PhotoView).clearPhoto()
            clock.caption = null
            return
        }
        show(uri, backwards, arrived = false)
    }

    /** Loads [uri] off the main thread, then flips to it; [arrived] photos were not chosen by the playlist. */
    private fun show(uri: Uri, backwards: Boolean, arrived: Boolean) {
        // A pending tick would make this load stale; it is armed again once the photo is on screen.
        main.removeCallbacks(advance)
        val seq = ++loadSeq
        val app = applicationContext
        val captionMode = PhotoFrameSettings.captionMode(this)
        loader.execute {
            val bitmap = PhotoLibrary.load(app, uri)
            val caption = if (bitmap == null || captionMode == CaptionMode.OFF) null else {
                val info = PhotoInfos.get(app, uri)
                val place = if (captionMode == CaptionMode.DATE_PLACE) PhotoInfos.placeName(app, info) else null
                listOfNotNull(PhotoInfos.dateText(app, info), place).joinToString(" · ").ifEmpty { null }
            }
            main.post {
                if (isDestroyed || seq != loadSeq) return@post
                if (bitmap == null) {
                    // An unreadable photo is skipped at the next tick, even before a first one showed.
                    main.postDelayed(advance, PhotoFrameSettings.slideIntervalMs(this))
                    return@post
                }
                if (arrived) playlist.shownNow(uri)
                val incoming = switcher.getChildAt(1 - switcher.displayedChild) as PhotoView
                val outgoing = switcher.currentView as PhotoView
                val tweak = PhotoTweaks.get(this, uri)
                incoming.displayMode = PhotoFrameSettings.displayMode(this)
                incoming.setPhoto(bitmap, tweak.focus)
                outgoing.onFrameChanged = null
                incoming.onFrameChanged = { clock.invalidate() }
                clock.frostedSource = { canvas -> incoming.drawFrosted(canvas) }
                PhotoFrameSettings.transition(this).applyTo(switcher, backwards)
                switcher.displayedChild = 1 - switcher.displayedChild
                incoming.startPan(PhotoFrameSettings.slideIntervalMs(this))
                empty.visibility = View.GONE
                clock.caption = caption
                clock.showFor(tweak.clock)
                shownTweak = tweak
                current = uri
                scheduleNext()
            }
        }
    }

    /** Arms the next slide, unless the menu or the sheet is open or the screen is off for the night. */
    private fun scheduleNext() {
        main.removeCallbacks(advance)
        if (!menuOpen && !sheetOpen && !screenOff && current != null) {
            main.postDelayed(advance, PhotoFrameSettings.slideIntervalMs(this))
        }
    }

    private fun openSheet() {
        val uri = current ?: return
        sheetOpen = true
        scheduleNext()
        PhotoSheet(this, uri, true) { _, left ->
            // A photo that leaves the album is replaced at once.
            if (left) step(backwards = false)
        }.apply {
            onDismiss = {
                sheetOpen = false
                scheduleNext()
            }
            // A new date or place shows in the caption at once.
            onInfoChanged = { show(uri, backwards = false, arrived = false) }
        }.show()
    }

    /** Dims the window, or lets the screen go off, while it is night; re-checked at the next change. */
    private fun applyNight() {
        main.removeCallbacks(nightCheck)
        val night = ScreenSchedule.isNight(this)
        val mode = ScreenSchedule.nightMode(this)
        screenOff = night && mode == NightMode.SCREEN_OFF
        window.attributes = window.attributes.apply {
            screenBrightness = if (night && mode == NightMode.DIM) DIM_BRIGHTNESS
            else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        if (screenOff) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Black while the screen is let go: nothing to light it.
        findViewById<View>(R.id.frame_night).visibility = if (screenOff) View.VISIBLE else View.GONE
        scheduleNext()
        main.postDelayed(nightCheck, ScreenSchedule.msUntilNextChange(this))
    }

    /** Reads the dates and places of the album in the background, for captions and on this day. */
    private fun indexInBackground() {
        val app = applicationContext
        val album = album()
        indexing = Thread {
            PhotoInfos.index(app, album) { Thread.currentThread().isInterrupted }
        }.also { it.start() }
    }

    /** Offers a newer release once, as soon as a background check finds one. */
    private fun checkForUpdate() {
        val app = applicationContext
        Thread {
            val release = Updates.checkIfDue(app) ?: return@Thread
            if (!Updates.shouldNotify(app, release)) return@Thread
            main.post {
                if (isDestroyed) return@post
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.update_title, release.versionName))
                    .setMessage(Updates.notes(this, release))
                    .setPositiveButton(R.string.update_install) { _, _ -> downloadUpdate(release) }
                    .setNegativeButton(R.string.update_later, null)
                    .show()
            }
        }.start()
    }

    /** Downloads [release] with a progress bar, then hands it to the installer. */
    private fun downloadUpdate(release: Updates.Release) {
        val bar = LinearProgressIndicator(this).apply { max = 100 }
        val progress = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.update_downloading, release.versionName))
            .setView(bar)
            .setCancelable(false)
            .show()
        val app = applicationContext
        Thread {
            val result = runCatching {
                Updates.download(app, release) { percent -> main.post { bar.progress = percent } }
            }
            main.post {
                progress.dismiss()
                if (isDestroyed) return@post
                result.onSuccess { if (!Updates.install(this, it)) pendingInstall = it }.onFailure { error ->
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.update_failed)
                        .setMessage(error.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }.start()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private companion object {
        /** Window brightness by night in DIM mode. */
        const val DIM_BRIGHTNESS = 0.02f
    }
}
