/*
 * Robolectric test, with native graphics, of the photo edit screen. It drags the clock and then
 * the photo of a wide picture, saves, checks the saved PhotoTweak, then resets and saves on a
 * fresh screen and checks that the tweak is empty. drag sends a down, two moves and an up.
 */
package com.norralix.daliphotoframe

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun dragsThePhotoAndTheClockThenSavesAndResets() {
        val folder = TestPhotos.cameraFolder()
        // At 1600 × 400 the photo is much wider than the screen, so it is cropped at the sides and
        // a sideways drag pans it.
        TestPhotos.jpeg(File(folder, "wide.jpg"), 1600, 400)
        val uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(
            LocalStorageProvider.treeUri("DCIM/Camera"), "primary:DCIM/Camera/wide.jpg")
        // The clock is placed at the top left, so the first drag at (40, 40) lands on it.
        PhotoFrameSettings.setClockPosition(context, ClockPosition.TOP_LEFT)

        val controller = Robolectric.buildActivity(PhotoEditActivity::class.java, Intent().setData(uri)).setup()
        val activity = controller.get()
        val photo = activity.findViewById<PhotoView>(R.id.edit_photo)
        TestPhotos.waitFor { photo.hasPhoto }
        val root = activity.window.decorView
        // The window is drawn once into an offscreen bitmap, so the views have drawn a frame
        // before any touch arrives.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))

        val touch = activity.findViewById<View>(R.id.edit_touch)
        drag(touch, 40f, 40f, 60f, 80f)                    // the clock, at the top left
        // Starting at 70% of the height and in the middle keeps this drag off the clock, and it
        // moves 50 px to the left.
        drag(touch, touch.width / 2f, touch.height * 0.7f, -50f, 0f) // the photo
        activity.findViewById<View>(R.id.edit_save).performClick()
        val saved = PhotoTweaks.get(context, uri)
        assertNotNull(saved.clock)
        // The focus is a fraction of the photo, 0.5 at the centre: dragging left raises x, and
        // with dy = 0, y stays at 0.5.
        assertTrue(saved.focus!!.x > 0.5f)                  // dragged left: the crop moved right
        assertEquals(0.5f, saved.focus!!.y, 0.001f)

        val again = Robolectric.buildActivity(PhotoEditActivity::class.java, Intent().setData(uri)).setup().get()
        again.findViewById<View>(R.id.edit_reset).performClick()
        again.findViewById<View>(R.id.edit_save).performClick()
        // Reset followed by save stores an empty tweak with no focus.
        assertTrue(PhotoTweaks.get(context, uri).isEmpty)
        assertNull(PhotoTweaks.get(context, uri).focus)
    }

    /**
     * The moves pass through the halfway point and then the end point, 10 ms apart, before the up
     * at the end point.
     */
    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }
}
