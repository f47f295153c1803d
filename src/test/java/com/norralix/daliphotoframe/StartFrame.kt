/*
 * The app's start under Robolectric (its host here), run by the README's start command and left
 * out of the test run: a storage stand-in volume with a folder of photos (-Dphotos=DIR, or a few it
 * makes), that folder added to the library, then the launcher activity, running for -Dseconds of
 * frame time. It prints each photo as it comes up with its caption, and saves a screenshot.
 */
package com.norralix.daliphotoframe

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartFrame {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val root = Files.createTempDirectory("storage").toFile()
        LocalStorageProvider.install(root)
        TestPhotos.storage(freeMiB = 8192)
        val folder = File(root, "Pictures/Frame").apply { mkdirs() }
        val given = System.getProperty("photos").orEmpty()
        if (given.isNotBlank()) {
            File(given).listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(folder, it.name)) }
        } else {
            TestPhotos.jpeg(File(folder, "beach.jpg"), 1600, 1000, 0x2E86C1, taken = "2019:08:14 12:00:00")
            TestPhotos.jpeg(File(folder, "forest.jpg"), 1200, 1600, 0x1E8449, taken = "2021:05:02 09:30:00")
            TestPhotos.jpeg(File(folder, "sunset.jpg"), 2000, 1000, 0xCA6F1E, taken = "2023:11:20 18:10:00")
        }
        PhotoLibrary.addFolder(app, LocalStorageProvider.treeUri("Pictures/Frame"))
        println("Folder added: ${PhotoLibrary.folderLabel(app, PhotoLibrary.folders(app).first())}")

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val clock = activity.findViewById<ClockView>(R.id.frame_clock)
        val interval = PhotoFrameSettings.slideIntervalMs(app)
        val slides = (System.getProperty("seconds", "20").toLong() * 1000 / interval).coerceAtLeast(1)
        var shown: Any? = null
        for (i in 1..slides) {
            TestPhotos.waitFor { activity.current != shown || activity.current == null }
            shown = activity.current
            if (shown == null) {
                println("The frame says: ${app.getString(R.string.frame_empty)}")
                break
            }
            println("Showing ${shown.lastPathSegment?.substringAfterLast('/')} · caption: ${clock.caption}")
            if (i < slides) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) // the transition ends
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val png = File(System.getProperty("screenshot", "target/frame.png")).absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
