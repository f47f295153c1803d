/*
 * Test helpers: real JPEG files for the storage stand-in, and a wait that keeps the main looper
 * running while the app's background threads finish.
 */
package com.norralix.daliphotoframe

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

object TestPhotos {

    /** Writes a [width]×[height] JPEG shading from [color] to dark, with the EXIF tags given. */
    fun jpeg(file: File, width: Int, height: Int, color: Int = 0x3080C0, orientation: Int? = null,
             taken: String? = null, latLon: Pair<Double, Double>? = null): File {
        file.parentFile?.mkdirs()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            paint = java.awt.GradientPaint(0f, 0f, Color(color), width.toFloat(), height.toFloat(), Color(color).darker().darker())
            fillRect(0, 0, width, height); dispose()
        }
        ImageIO.write(image, "jpg", file)
        if (orientation != null || taken != null || latLon != null) {
            ExifInterface(file.path).apply {
                orientation?.let { setAttribute(ExifInterface.TAG_ORIENTATION, it.toString()) }
                taken?.let { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, it) }
                latLon?.let { setLatLong(it.first, it.second) }
                saveAttributes()
            }
        }
        return file
    }

    /** A fresh storage stand-in whose DCIM/Camera folder holds [names] as small photos. */
    fun cameraFolder(vararg names: String): File {
        val root = Files.createTempDirectory("storage").toFile()
        LocalStorageProvider.install(root)
        names.forEachIndexed { i, name -> jpeg(File(root, "DCIM/Camera/$name"), 640, 480, 0x204060 + i * 0x302010) }
        return File(root, "DCIM/Camera")
    }

    /** The view under [root] showing [text], or its clickable parent row. */
    fun clickable(root: View, text: String): View {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view: View = find(root) ?: error("no view shows \"$text\"")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        return view
    }

    /** Gives the app's storage [freeMiB] free of 32 GiB (Robolectric's StatFs knows of none). */
    fun storage(freeMiB: Long) {
        val blocks = { mib: Long -> (mib * 256).toInt() } // 4 KiB blocks
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, blocks(32 * 1024), blocks(freeMiB), blocks(freeMiB))
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
