/*
 * Drives the sources screen and the My photos grid. The tests add a folder by answering the
 * document tree picker, then list the folder and remove it. They also show a hidden photo again
 * from the photo sheet, mark a favourite, and give two selected photos one date and place. Each
 * test makes a fresh DCIM/Camera folder before starting the activity. Where work finishes off the
 * main thread, the tests wait by idling the main looper.
 */
package com.norralix.daliphotoframe

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.norralix.daliphotoframe.stubs.LocalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SourcesScreensTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A tree URI for DCIM/Camera on the local storage provider; each test makes the folder itself
     * through cameraFolder.
     */
    private val tree: Uri = LocalStorageProvider.treeUri("DCIM/Camera")

    @Test
    fun addsAFolderThroughThePickerListsItAndRemovesIt() {
        TestPhotos.cameraFolder("a.jpg")
        val activity = Robolectric.buildActivity(PhotoSourcesActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.row_add_folder).performClick()
        // The add row starts the system tree picker for a result; the test answers with the tree,
        // as if the user had chosen that folder.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))

        val rows = activity.findViewById<LinearLayout>(R.id.folders_container)
        assertEquals(1, rows.childCount)
        // The row title is the last folder name, and the summary is the volume plus the full path.
        assertEquals("Camera", rows.getChildAt(0).findViewById<TextView>(R.id.setting_title).text)
        assertEquals("Internal storage › DCIM › Camera",
            rows.getChildAt(0).findViewById<TextView>(R.id.setting_summary).text)
        // Tapping a folder row asks for confirmation; the positive button removes the folder, and
        // the row list empties once the background work ends.
        rows.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestPhotos.waitFor { rows.childCount == 0 }
        assertTrue(PhotoLibrary.folders(context).isEmpty())
    }

    @Test
    fun myPhotosListsAHiddenPhotoAndTheSheetShowsItAgain() {
        TestPhotos.cameraFolder("a.jpg", "b.jpg")
        PhotoLibrary.addFolder(context, tree)
        // The grid is expected to show photos in this list's order, so grid child 1 is this photo.
        val hidden = PhotoLibrary.photos(context)[1]
        PhotoMarks.set(context, hidden, PhotoMark.HIDDEN)

        val activity = Robolectric.buildActivity(MyPhotosActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.my_photos_grid)
        TestPhotos.waitFor { grid.childCount == 2 }
        // A hidden photo stays in the grid but is drawn faded, with alpha below 1.
        assertTrue(grid.getChildAt(1).findViewById<View>(R.id.photo_thumb).alpha < 1f)
        grid.getChildAt(1).performClick()
        // The sheet's Show again row sets the mark back to NORMAL at once; the thumbnail's alpha
        // returns to 1 only after the grid rebinds, hence the wait.
        TestPhotos.clickable(ShadowDialog.getLatestDialog().window!!.decorView, "Show again").performClick()

        assertEquals(PhotoMark.NORMAL, PhotoMarks.get(context, hidden))
        TestPhotos.waitFor { grid.getChildAt(1)?.findViewById<View>(R.id.photo_thumb)?.alpha == 1f }
    }

    @Test
    fun favouriteFromTheSheetThenOneDateAndPlaceForTwoSelectedPhotos() {
        TestPhotos.cameraFolder("a.jpg", "b.jpg")
        PhotoLibrary.addFolder(context, tree)
        val (first, second) = PhotoLibrary.photos(context)
        val activity = Robolectric.buildActivity(MyPhotosActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.my_photos_grid)
        TestPhotos.waitFor { grid.childCount == 2 }

        // A plain click opens the photo's sheet, whose Favourite row marks the first photo.
        grid.getChildAt(0).performClick()
        TestPhotos.clickable(ShadowDialog.getLatestDialog().window!!.decorView, "Favourite").performClick()
        assertEquals(PhotoMark.FAVORITE, PhotoMarks.get(context, first))

        // Long clicks select photos; with a selection the first toolbar item becomes visible and
        // opens one date-and-place dialog for all selected photos.
        grid.getChildAt(0).performLongClick()
        grid.getChildAt(1).performLongClick()
        val info = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.getItem(0)
        assertTrue(info.isVisible)
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(info.itemId, 0)
        TestPhotos.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking the date option opens a date picker in place of keeping each photo's own date;
        // its positive button sets 15 March 2020.
        TestPhotos.clickable(dialog.window!!.decorView, "Keep each photo's date").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2020, Calendar.MARCH, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestPhotos.waitFor { true }
        // Finds the first text input under a view, searching depth first; here that is the place
        // field in the dialog.
        fun edit(v: View): TextInputEditText? = v as? TextInputEditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("Lugo")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestPhotos.waitFor { true }

        // Both photos are expected to carry the same day and place, set from the single dialog.
        for (uri in listOf(first, second)) {
            val read = PhotoInfos.get(context, uri)
            val day = Calendar.getInstance().apply { timeInMillis = read.takenAt!! }
            assertEquals(listOf(2020, Calendar.MARCH, 15), listOf(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)))
            assertEquals("Lugo", read.place)
        }
    }
}
