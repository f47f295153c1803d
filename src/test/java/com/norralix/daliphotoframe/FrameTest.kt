/*
 * Robolectric tests of the full frame screen, MainActivity: photos shown in turn with their
 * captions, a tap on the left stepping back, hidden photos skipped, a Wi-Fi upload shown at once,
 * a saved clock spot picked up on resume, the two night modes, and the wake-up receiver. album
 * writes real JPEGs with dates into the camera folder and adds it to PhotoLibrary. frame builds
 * and starts the activity. nextSlide moves the main looper on by one slide interval so the slide
 * timer fires. The Wi-Fi server is process-wide, so it is stopped after each test.
 */
package com.norralix.daliphotoframe

import android.app.AlarmManager
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUiAutomation
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormatSymbols
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FrameTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Stops the photo server so that a server started in one test is not still listening in the
     * next.
     */
    @After
    fun stopServer() = WifiPhotoServer.stop()

    /** Half a year from now, so that no photo is from this day. */
    private val month = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12

    /** A folder of photos named [names], each taken in [month] of a different year, added to the library. */
    private fun album(vararg names: String): List<android.net.Uri> {
        val folder = TestPhotos.cameraFolder()
        // The month is zero-based in Calendar, hence the + 1: if month is 8, the third photo is
        // dated "2017:09:10 12:00:00".
        names.forEachIndexed { i, name ->
            TestPhotos.jpeg(File(folder, name), 640, 480, taken = "${2015 + i}:${"%02d".format(month + 1)}:10 12:00:00")
        }
        // Callers destructure the returned list, so they rely on its order following the names.
        PhotoLibrary.addFolder(context, LocalStorageProvider.treeUri("DCIM/Camera"))
        return PhotoLibrary.photos(context)
    }

    private fun frame() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Idling the main looper for exactly one slide interval lets the posted slide change run
     * without waiting in real time.
     */
    private fun nextSlide() =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhotoFrameSettings.slideIntervalMs(context)))

    @Test
    fun showsThePhotosInTurnWithTheirCaptionsAndATapOnTheLeftStepsBack() {
        val (a, b, c) = album("a.jpg", "b.jpg", "c.jpg")
        // Name order makes a, b and c come in that order, and so makes the expected captions
        // predictable.
        PhotoFrameSettings.setPhotoOrder(context, PhotoOrder.BY_NAME)
        val frame = frame()
        val clock = frame.findViewById<ClockView>(R.id.frame_clock)
        TestPhotos.waitFor { frame.current == a }
        // The caption is the month name and the year, for example "September 2015" when month is
        // 8.
        assertEquals("${DateFormatSymbols(Locale.US).months[month]} 2015", clock.caption)
        nextSlide()
        TestPhotos.waitFor { frame.current == b }
        assertEquals("${DateFormatSymbols(Locale.US).months[month]} 2016", clock.caption)
        nextSlide()
        TestPhotos.waitFor { frame.current == c }

        val menu = frame.findViewById<View>(R.id.frame_menu)
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at x = 5 make a tap at the far left of the menu layer,
        // which steps back from c to b.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 100f, 0))
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 100f, 0))
        TestPhotos.waitFor { frame.current == b }
    }

    @Test
    fun hiddenPhotosNeverShowAndAPhotoSentOverWifiShowsAtOnce() {
        val (a, b) = album("a.jpg", "b.jpg")
        // With b hidden, a is the only photo left, so a must be on screen after every one of the
        // four slides.
        PhotoMarks.set(context, b, PhotoMark.HIDDEN)
        TestPhotos.storage(freeMiB = 4096)
        WifiPhotoServer.setEnabled(context, true)
        val frame = frame()
        repeat(4) {
            TestPhotos.waitFor { frame.current == a }
            nextSlide()
        }

        val bytes = TestPhotos.jpeg(File.createTempFile("phone", ".jpg"), 320, 240).readBytes()
        // The key goes in the k query parameter, and the raw JPEG bytes are the request body.
        val upload = URL("http://127.0.0.1:${WifiPhotoServer.port}/upload?k=${WifiPhotoServer.token(context)}")
            .openConnection() as HttpURLConnection
        upload.requestMethod = "POST"
        upload.doOutput = true
        upload.setRequestProperty("Content-Type", "image/jpeg")
        upload.outputStream.use { it.write(bytes) }
        assertEquals(200, upload.responseCode)
        // An uploaded photo has a file: URI, unlike the library photos, so this wait ends only
        // when the upload is on screen.
        TestPhotos.waitFor { frame.current?.scheme == "file" }
        assertEquals(WifiPhotoServer.savedPhotos(context).single().path, frame.current!!.path)
    }

    @Test
    fun aClockPlaceSavedForThePhotoOnScreenShowsWhenTheFrameComesBack() {
        val (a) = album("a.jpg")
        // Without animations the pan ends at once, so no slide comes round while the test waits.
        ShadowUiAutomation.setAnimationScaleCompat(0f)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestPhotos.waitFor { controller.get().current == a }
        // The tweak is saved while the activity is stopped, so the new clock spot can reach the
        // screen only when the activity comes back.
        controller.pause().stop()
        PhotoTweaks.save(context, a, PhotoTweak(clock = PointF(0.8f, 0.2f)))
        controller.restart().resume()
        val clock = controller.get().findViewById<ClockView>(R.id.frame_clock)
        TestPhotos.waitFor { clock.customSpot == PointF(0.8f, 0.2f) }
    }

    @Test
    fun byNightTheFrameDimsOrLetsTheScreenGoOff() {
        album("a.jpg")
        // Current time in minutes since midnight.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Adding 1439 is subtracting one minute modulo a day. At 23:30 (1410), night runs from
        // 1409 to 30, across midnight, and the current time falls inside it.
        ScreenSchedule.setNightStart(context, (now + 1439) % 1440)
        ScreenSchedule.setNightEnd(context, (now + 60) % 1440)

        ScreenSchedule.setNightMode(context, NightMode.DIM)
        val dimmed = frame()
        // DIM keeps the screen on but sets the window brightness somewhere from 0 to 0.1.
        assertTrue(dimmed.window.attributes.screenBrightness in 0f..0.1f)
        assertTrue(dimmed.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        ScreenSchedule.setNightMode(context, NightMode.SCREEN_OFF)
        val off = frame()
        // SCREEN_OFF drops keep-screen-on, so the system can turn the screen off, and shows the
        // frame_night view on top.
        assertEquals(0, off.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(View.VISIBLE, off.findViewById<View>(R.id.frame_night).visibility)
    }

    @Test
    fun theWakeUpAlarmOpensTheFrameAndArmsTheNextOne() {
        ShadowSettings.setCanDrawOverlays(true)
        ScreenSchedule.setNightMode(context, NightMode.SCREEN_OFF)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Clearing the alarms first means the alarm found afterwards must have been armed by the
        // receiver.
        alarms.scheduledAlarms.clear()

        // An intent with no action is not a boot, so only canStartByItself decides whether the
        // frame opens.
        WakeUpReceiver().onReceive(context, Intent())
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertNotNull(alarms.peekNextScheduledAlarm())

        ScreenSchedule.setStartOnBoot(context, false)
        WakeUpReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedActivity removes each intent it returns, so null here means the boot
        // broadcast started nothing new.
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
