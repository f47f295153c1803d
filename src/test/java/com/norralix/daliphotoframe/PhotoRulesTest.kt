/*
 * Checks the rules around a photo's marks, source, tweaks and manual info. Removing deletes only
 * the app's own files and hides folder photos instead. Source labels are built from document ids
 * or app folders. A manual date and place override the EXIF values until they are cleared with an
 * empty place.
 */
package com.norralix.daliphotoframe

import android.graphics.PointF
import android.net.Uri
import android.provider.DocumentsContract
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a document URI under the local storage provider's authority; the part of the id
     * before the colon names the volume and the rest is the path, as the label test shows.
     */
    private fun document(id: String): Uri =
        DocumentsContract.buildDocumentUri(LocalStorageProvider.AUTHORITY, id)

    @Test
    fun removeDeletesTheAppsOwnFileButOnlyHidesAnyOther() {
        // A file inside the Wi-Fi server's folder counts as the app's own, so removing it deletes
        // the file and clears its mark, tweak and manual date and place.
        val own = TestPhotos.jpeg(File(WifiPhotoServer.folder(context), "wifi_1.jpg"), 64, 48)
        val ownUri = Uri.fromFile(own)
        PhotoMarks.set(context, ownUri, PhotoMark.FAVORITE)
        PhotoTweaks.save(context, ownUri, PhotoTweak(PointF(0.2f, 0.3f)))
        PhotoInfos.setManual(context, ownUri, 1000L, "Vigo")
        PhotoMarks.remove(context, ownUri)
        assertFalse(own.exists())
        assertEquals(PhotoMark.NORMAL, PhotoMarks.get(context, ownUri))
        assertEquals(emptyMap<String, PhotoMark>(), PhotoMarks.all(context))
        assertNull(PhotoTweaks.get(context, ownUri).focus)
        assertEquals(null to null, PhotoInfos.manual(context, ownUri))

        // A document from an added folder is not deleted; removing it sets its mark to HIDDEN
        // instead.
        val folderPhoto = document("primary:DCIM/x.jpg")
        PhotoMarks.remove(context, folderPhoto)
        assertEquals(PhotoMark.HIDDEN, PhotoMarks.get(context, folderPhoto))
    }

    @Test
    fun sourceLabelNamesTheVolumeAndFoldersOrTheAppsOwnSource() {
        assertEquals("Internal storage › DCIM › Camera", PhotoMarks.sourceLabel(context, document("primary:DCIM/Camera/x.jpg")))
        // A volume id other than primary is labelled as SD card, followed by the folders after the
        // colon.
        assertEquals("SD card › Trips", PhotoMarks.sourceLabel(context, document("1A2B-3C4D:Trips/x.jpg")))
        assertEquals("Sent from a phone",
            PhotoMarks.sourceLabel(context, Uri.fromFile(File(WifiPhotoServer.folder(context), "a.jpg"))))
        assertEquals("Google Photos",
            PhotoMarks.sourceLabel(context, Uri.fromFile(File(GooglePhotosPicker.folder(context), "a.jpg"))))
    }

    @Test
    fun manualDateAndPlaceGoOverTheExifAndResetBringsItBack() {
        val file = TestPhotos.jpeg(File(context.filesDir, "exif.jpg"), 64, 48,
            taken = "2018:06:01 10:00:00", latLon = 43.0 to -8.0)
        val uri = Uri.fromFile(file)
        val camera = PhotoInfos.get(context, uri)
        assertEquals(43.0, camera.lat!!, 1e-4)

        // Setting only a place keeps the EXIF date; surrounding spaces are trimmed and the
        // semicolon shows as a comma in the place name.
        PhotoInfos.setManual(context, uri, null, " Santiago; centro ")
        val placed = PhotoInfos.get(context, uri)
        assertEquals(camera.takenAt, placed.takenAt)
        assertEquals("Santiago, centro", PhotoInfos.placeName(context, placed))

        // A manual date with a null place replaces the date and drops the earlier manual place, so
        // each call sets both fields.
        PhotoInfos.setManual(context, uri, 5000L, null)
        assertEquals(5000L, PhotoInfos.get(context, uri).takenAt)
        assertNull(PhotoInfos.get(context, uri).place)

        // A null date and an empty place clear the manual values, and the result equals the camera
        // reading again.
        PhotoInfos.setManual(context, uri, null, "")
        assertEquals(camera, PhotoInfos.get(context, uri))
    }
}
