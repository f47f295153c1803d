/*
 * Shows a bottom sheet for one photo, and the actions it lists depend on the photo's current mark
 * and on whether the app owns the file. Mark actions write through PhotoMarks, close the sheet and
 * call onChanged with the new mark. Its second flag is true only when the photo leaves the album,
 * by hiding or deleting. The thumbnail and the info line load on one background thread shared by
 * every sheet, then post their result to the main thread. onDismiss and onInfoChanged are read
 * only when they fire, so they can be set any time before the sheet closes.
 */
package com.norralix.daliphotoframe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Hoja inferior con las acciones sobre una foto: favorita, menos veces,
// ficha, ajustar, ocultar o borrar.
class PhotoSheet(
    private val activity: Activity,
    private val uri: Uri,
    dark: Boolean,
    private val onChanged: (PhotoMark, Boolean) -> Unit, // mark nuevo y si la foto salió del álbum
) {
    // Al abrir la ficha, esta hoja no avisa de que se cerró: lo hará la ficha.
    private var editingInfo = false
    /**
     * Called once when the sheet closes. If the info dialog was opened, that dialog calls it
     * instead, so the caller still gets exactly one notification.
     */
    var onDismiss: (() -> Unit)? = null
    // La ficha de la foto cambió.
    var onInfoChanged: (() -> Unit)? = null
    /**
     * With dark false, the DayNight theme follows the system setting.
     */
    private val context = ContextThemeWrapper(
        activity,
        if (dark) com.google.android.material.R.style.Theme_Material3_Dark_BottomSheetDialog
        else com.google.android.material.R.style.Theme_Material3_DayNight_BottomSheetDialog,
    )
    private val dialog = BottomSheetDialog(context)
    private val view = LayoutInflater.from(context).inflate(R.layout.sheet_photo, null)
    private val actions = view.findViewById<LinearLayout>(R.id.sheet_actions)

    /**
     * The content is filled before setContentView. With the sheet expanded and skipCollapsed set,
     * a swipe down dismisses it instead of leaving it half open.
     */
    fun show() {
        view.findViewById<TextView>(R.id.sheet_source)
            .text = PhotoMarks.sourceLabel(activity, uri)
        loadThumbnail(view.findViewById(R.id.sheet_thumb))
        buildActions()
        dialog.setContentView(view)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        dialog.setOnDismissListener { if (!editingInfo) onDismiss?.invoke() }
        dialog.show()
    }

    private fun buildActions() {
        // Clearing first means a second build does not duplicate the rows.
        actions.removeAllViews()
        val mark = PhotoMarks.get(activity, uri)

        // A hidden photo offers only "show again", which sets NORMAL, and no other action.
        if (mark == PhotoMark.HIDDEN) {
            addAction(
                R.drawable.ic_show, R.string.photo_show_again,
                R.string.photo_show_again_summary,
            ) { setMark(PhotoMark.NORMAL) }
            return
        }

        // Favorite and less are toggles on one mark: picking the active one sets NORMAL, and
        // picking the other replaces it. For example, making a LESS photo a favorite clears LESS.
        if (mark == PhotoMark.FAVORITE) {
            addAction(R.drawable.ic_star, R.string.photo_unfavorite) { setMark(PhotoMark.NORMAL) }
        } else {
            addAction(
                R.drawable.ic_star_border, R.string.photo_favorite,
                R.string.photo_favorite_summary,
            ) { setMark(PhotoMark.FAVORITE) }
        }
        if (mark == PhotoMark.LESS) {
            addAction(R.drawable.ic_less, R.string.photo_less_undo) { setMark(PhotoMark.NORMAL) }
        } else {
            addAction(
                R.drawable.ic_less, R.string.photo_less,
                R.string.photo_less_summary,
            ) { setMark(PhotoMark.LESS) }
        }
        // El resumen de la ficha (fecha y lugar) se carga aparte.
        val infoSummary = addAction(
            R.drawable.ic_event, R.string.photo_info_title,
            R.string.photo_info_loading,
        ) {
            // The flag must be set before dismiss so the dismiss listener skips onDismiss and
            // leaves it to the info dialog.
            editingInfo = true
            dialog.dismiss()
            PhotoInfoDialog(
                context,
                uri,
                { onInfoChanged?.invoke() },
                { onDismiss?.invoke() },
            ).show()
        }.findViewById<TextView>(R.id.action_summary)
        // The row shows the loading text until the background lookup replaces it.
        loadInfoSummary(infoSummary)
        addAction(
            R.drawable.ic_crop, R.string.photo_adjust,
            R.string.photo_adjust_summary,
        ) {
            // This dismissal notifies onDismiss normally before the edit screen starts.
            dialog.dismiss()
            activity.startActivity(
                Intent(activity, PhotoEditActivity::class.java).setData(uri),
            )
        }
        // This split matches the branch in PhotoMarks.remove. Owned files are deleted after a
        // confirmation, and other photos are hidden at once.
        if (PhotoMarks.isOwnedByApp(activity, uri)) {
            addAction(
                R.drawable.ic_delete, R.string.photo_delete,
                R.string.photo_delete_summary,
            ) { confirmDelete() }
        } else {
            addAction(
                R.drawable.ic_hide, R.string.photo_hide,
                R.string.photo_hide_summary,
            ) {
                // For a photo the app does not own, this only stores HIDDEN.
                PhotoMarks.remove(activity, uri)
                dialog.dismiss()
                onChanged(PhotoMark.HIDDEN, true)
            }
        }
    }

    /**
     * The flag is false because changing a mark, even from HIDDEN back to NORMAL, is not reported
     * as the photo leaving the album.
     */
    private fun setMark(mark: PhotoMark) {
        PhotoMarks.set(activity, uri, mark)
        dialog.dismiss()
        onChanged(mark, false)
    }

    private fun confirmDelete() {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.photo_delete)
            .setMessage(R.string.photo_delete_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                PhotoMarks.remove(activity, uri)
                dialog.dismiss()
                // The photo is reported as NORMAL because remove cleared its mark, and with true
                // because the file is gone.
                onChanged(PhotoMark.NORMAL, true)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Devuelve la vista de la acción para poder rellenar su resumen después.
    private fun addAction(
        icon: Int, title: Int, summary: Int? = null, onClick: () -> Unit,
    ): View {
        // Inflated with the list as parent but not attached, so its layout params come from the
        // LinearLayout before addView adds it.
        val item = LayoutInflater.from(context)
            .inflate(R.layout.item_sheet_action, actions, false)
        item.findViewById<ImageView>(R.id.action_icon).setImageResource(icon)
        item.findViewById<TextView>(R.id.action_title).setText(title)
        // The summary line is made visible only when a summary is given.
        if (summary != null) {
            val line = item.findViewById<TextView>(R.id.action_summary)
            line.setText(summary)
            line.visibility = View.VISIBLE
        }
        item.setOnClickListener { onClick() }
        actions.addView(item)
        return item
    }

    // Una línea con la fecha y el lugar; si no se sabe nada, lo dice en vez
    // de dejar el texto de carga.
    private fun loadInfoSummary(target: TextView) {
        val appContext = activity.applicationContext
        loader.execute {
            // The lookup runs on the background thread. The date and place parts that exist are
            // joined with " · ". If only the date is known, the line is just the date. If neither
            // is known, the line is empty and the "unknown" text is shown.
            val info = PhotoInfos.get(appContext, uri)
            val date = info.takenAt?.let { PhotoInfos.fullDate(activity, it) }
            val line = listOfNotNull(date, PhotoInfos.placeName(activity, info))
                .joinToString(" · ")
            main.post {
                target.text = line.ifEmpty { activity.getString(R.string.photo_info_unknown) }
            }
        }
    }

    private fun loadThumbnail(target: ImageView) {
        // The 64 dp size is turned into pixels, so a density of 2.0 gives 128.
        val px = (64 * activity.resources.displayMetrics.density).toInt()
        val appContext = activity.applicationContext
        loader.execute {
            val bitmap = PhotoLibrary.loadThumbnail(appContext, uri, px)
            // A null bitmap leaves the placeholder image unchanged.
            main.post { if (bitmap != null) target.setImageBitmap(bitmap) }
        }
    }

    private companion object {
        /**
         * A single thread runs loads one at a time in submission order. show queues the thumbnail
         * before buildActions queues the info line, so the thumbnail loads first.
         */
        val loader: ExecutorService = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
    }
}
