/*
 * Checks that a photo found through an added storage folder loads upright according to its EXIF
 * orientation, scaled so that its short side matches the screen's longer side. Thumbnails follow
 * the same rule, and the folder label names the volume and the path.
 */
package com.norralix.daliphotoframe

import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLibraryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aRotatedPhotoLoadsUprightAndSizedForTheScreenOrTheThumbnail() {
        val folder = TestPhotos.cameraFolder()
        // This is a 2000×1000 landscape file tagged to rotate 90 degrees, so upright it is
        // portrait with a 1:2 ratio.
        TestPhotos.jpeg(File(folder, "sideways.jpg"), 2000, 1000, orientation = ExifInterface.ORIENTATION_ROTATE_90)
        val tree = LocalStorageProvider.treeUri("DCIM")
        PhotoLibrary.addFolder(context, tree)
        val uri: Uri = PhotoLibrary.photos(context).single()

        // This is the longer display side, which the loaded photo's shorter side must equal; for
        // example, a 960-pixel long side gives a 960×1920 photo.
        val screen = context.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        val photo = PhotoLibrary.load(context, uri)!!
        assertEquals(screen, photo.width)                    // the short side covers the screen
        assertEquals(screen * 2, photo.height)               // turned upright: portrait
        // Asking for 64 gives 64×128: the short side is set to the requested size and the rotation
        // still applies.
        val thumb = PhotoLibrary.loadThumbnail(context, uri, 64)!!
        assertEquals(64 to 128, thumb.width to thumb.height)
        assertEquals("Internal storage › DCIM", PhotoLibrary.folderLabel(context, tree))
    }
}
