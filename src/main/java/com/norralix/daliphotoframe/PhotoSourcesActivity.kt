/*
 * Builds the photo-sources settings screen from fixed rows plus one row per saved folder. onCreate
 * sets the system-bar padding, binds the My photos row and the headers, and fills the folder list.
 * onResume re-reads Google Photos, Wi-Fi and storage, so changes made on the screens these rows
 * open show up on return. Folder rows are rebuilt from PhotoLibrary after every add, through the
 * pickFolder result, and after every remove. The storage figures are gathered on a background
 * thread and posted back to the UI thread.
 */
package com.norralix.daliphotoframe

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The settings hub: where the photos come from. Each photo source row opens its own
 * screen - My photos, Google Photos and Phone (Wi-Fi) - leaving this view with just the rows.
 */
class PhotoSourcesActivity : FrameScreenActivity() {

    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the activity reaches STARTED. A null uri means the picker was cancelled, so nothing
     * is added.
     */
    private val pickFolder: ActivityResultLauncher<Uri?> =
        registerForActivityResult(OpenFolderShowingStorage()) { uri ->
            if (uri != null) {
                PhotoLibrary.addFolder(this, uri)
                // Rebuilds the folder list so the new folder appears as a row at once.
                refreshFolders()
            }
        }

    // The summary text color of a normal row, used again once a low-storage warning is gone.
    private val normalSummaryColor by lazy {
        // Read lazily, on first use on the UI thread. The My photos row never gets the error
        // color, so its color is the normal one to restore.
        findViewById<View>(R.id.row_my_photos)
            .findViewById<TextView>(R.id.setting_summary).currentTextColor
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_sources)
        // Pads the root by the system-bar insets. Returning the insets unchanged leaves them
        // available to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.sources_root)) { v, insets ->
            val bars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // My photos - its own screen.
        bindRow(R.id.row_my_photos, R.string.my_photos_title, getString(R.string.my_photos_summary)) {
            startActivity(Intent(this, MyPhotosActivity::class.java))
        }

        findViewById<TextView>(R.id.header_folders).setText(R.string.sources_folders)
        findViewById<TextView>(R.id.header_google).setText(R.string.google_photos)
        findViewById<TextView>(R.id.header_wifi).setText(R.string.sources_phone)
        refreshFolders()
    }

    override fun onResume() {
        super.onResume()
        refreshGooglePhotos()
        refreshWifi()

        // How full the device is. Computed off the main thread.
        refreshStorage()
    }

    /**
     * Shows the device's storage and warns when it is getting full, next to the space
     * taken by the saved photos.
     */
    private fun refreshStorage() {
        val row = findViewById<View>(R.id.row_storage)
        val summary = row.findViewById<TextView>(R.id.setting_summary)

        // Tapping the row opens My photos.
        row.findViewById<TextView>(R.id.setting_title).setText(R.string.storage_title)
        row.setOnClickListener {
            startActivity(Intent(this, MyPhotosActivity::class.java))
        }
        // The background thread gets only the application context; the views are touched only
        // inside runOnUiThread.
        val app = applicationContext

        Thread {
            val free = StorageSpace.free(app)
            val total = StorageSpace.total(app)
            val ours = StorageSpace.usedByPhotos(app)
            val low = StorageSpace.isLow(app)

            runOnUiThread {
                // The thread can finish after the activity is gone, so views are left alone in
                // that case.
                if (isDestroyed) return@runOnUiThread

                val line = getString(
                    R.string.storage_summary,
                    StorageSpace.format(this, free),
                    StorageSpace.format(this, total),
                    StorageSpace.format(this, ours),
                )

                // When storage is low, the plain line is wrapped inside the storage_low_summary
                // text.
                summary.text = if (low) getString(R.string.storage_low_summary, line) else line
                // The color is set in both cases because the view keeps the error color across
                // resumes until it is set back.
                summary.setTextColor(
                    if (low) MaterialColors.getColor(summary, androidx.appcompat.R.attr.colorError)
                    else normalSummaryColor
                )
            }
        }.start()
    }

    /**
     * The row leads with Google Photos itself; saved photos and the account are facts
     * about it, so they ride along in the summary.
     */
    private fun refreshGooglePhotos() {
        val saved = GooglePhotosPicker.savedPhotos(this)

        // The count is passed twice: once to choose the plural form and once to fill in the
        // number.
        val count = resources.getQuantityString(
            R.plurals.google_saved, saved.size, saved.size,
        )

        // Connected gives "email · count", or the connected text when no email is known. Not
        // connected but with saved photos gives "not connected · count". With neither, only the
        // generic summary shows.
        val summary = when {
            GoogleAuth.isConnected(this) -> {
                val who = GoogleAuth.accountEmail(this)
                    ?: getString(R.string.google_connected)
                "$who · $count"
            }

            saved.isNotEmpty() ->
                getString(R.string.google_photos_not_connected) + " · " + count

            else -> getString(R.string.google_photos_summary)
        }

        // The row is rebound on every resume so the summary stays current. setOnClickListener
        // replaces the old listener, so listeners do not pile up.
        bindRow(R.id.row_google_photos, R.string.google_photos, summary) {
            startActivity(Intent(this, GooglePhotosActivity::class.java))
        }
    }

    /**
     * The Wi-Fi row reports whether the server is on and how many photos we received.
     * Tapping it opens the Wi-Fi upload screen.
     */
    private fun refreshWifi() {
        val received = WifiPhotoServer.savedPhotos(this)

        // When the server is off, the summary shows only the off text; when it is on, it adds the
        // count of received photos.
        val summary = if (!WifiPhotoServer.isEnabled(this)) {
            getString(R.string.wifi_summary_off)
        } else {
            getString(R.string.wifi_summary_on) + " · " +
                resources.getQuantityString(R.plurals.wifi_received, received.size, received.size)
        }

        bindRow(R.id.row_wifi, R.string.wifi_title, summary) {
            startActivity(Intent(this, WifiUploadActivity::class.java))
        }
    }

    private fun refreshFolders() {
        val container = findViewById<LinearLayout>(R.id.folders_container)
        // Clears the old rows first so that rebuilding never duplicates folders.
        container.removeAllViews()

        for (folder in PhotoLibrary.folders(this)) {
            val label = PhotoLibrary.folderLabel(this, folder)
            val row = layoutInflater
                .inflate(R.layout.item_setting, container, false)
            // The title is the last segment of the label, e.g. "Internal storage › DCIM › Camera"
            // gives "Camera". A label without the separator is used whole.
            row.findViewById<TextView>(R.id.setting_title).text =
                label.substringAfterLast(" › ")
            row.findViewById<TextView>(R.id.setting_summary).text = label
            row.setOnClickListener { confirmRemoveFolder(folder) }
            container.addView(row)
        }

        bindRow(R.id.row_add_folder, R.string.add_folder, getString(R.string.add_folder_summary)) {
            try {
                // A null input opens the picker without a starting location. Devices with no app
                // to handle the picker throw ActivityNotFoundException, which becomes a toast.
                pickFolder.launch(null)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, R.string.folder_picker_missing, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Asks before removing; only the positive button removes the folder, and Cancel just closes
     * the dialog.
     */
    private fun confirmRemoveFolder(folder: Uri) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.remove_folder_title)
            .setMessage(
                PhotoLibrary.folderLabel(this, folder) + "\n\n" +
                    getString(R.string.remove_folder_message)
            )
            .setPositiveButton(R.string.remove) { _, _ ->
                PhotoLibrary.removeFolder(this, folder)
                // Rebuilds the list so the removed folder's row disappears.
                refreshFolders()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
