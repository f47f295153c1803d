/*
 * Reads each photo's manual date and place on a shared background thread, then posts to the main
 * looper to build a Material dialog with a date button and a place field. Calls run in order:
 * show, then the background read, then build, which wires the buttons. Save writes every uri
 * through PhotoInfos.setManual, merging untouched fields with the values already stored when there
 * are several photos. Reset clears them all. onSaved follows any write, and onClosed follows any
 * dismissal.
 */
package com.norralix.daliphotoframe

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Shows a photo's date and place, letting you change either.
 *
 * The stored values are read off the main thread first; the dialog opens once
 * they are in hand.
 *
 * With several [uris], one date can be set for all of them at once, and the
 * place only gets typed once for all of them.
 */
class PhotoInfoDialog(
    private val context: Context,
    private val uris: List<Uri>,
    private val onSaved: () -> Unit,
    private val onClosed: () -> Unit = {},
) {
    // Decides the single-photo behaviour throughout: camera data is read, the place field is
    // prefilled, a blank place is written as is, and the labels change.
    private val single get() = uris.size == 1

    constructor(
        context: Context,
        uri: Uri,
        onSaved: () -> Unit,
        onClosed: () -> Unit = {},
    ) : this(context, listOf(uri), onSaved, onClosed)

    fun show() {
        // An empty list opens nothing and never calls onSaved or onClosed.
        if (uris.isEmpty()) return
        val app = context.applicationContext
        worker.execute {
            // Read the stored values and the camera's place first, then open
            // the dialog with them in hand.
            val manual = uris.associate { it.toString() to PhotoInfos.manual(app, it) }
            // Camera data is read only for one photo. With several, the date starts empty and
            // there is no camera place hint.
            val photo = if (single) {
                PhotoInfos.get(app, uris[0])
            } else {
                null
            }
            // The place field is cleared in the copy passed to placeName, so the hint comes from
            // the rest of the photo's data, not from a stored place.
            val cameraPlace = photo?.let { PhotoInfos.placeName(context, it.copy(place = null)) }
            // Views must be built on the main thread, so the results are handed over through the
            // main looper.
            main.post { build(photo?.takenAt, manual, cameraPlace) }
        }
    }

    private fun build(
        cameraTakenAt: Long?,
        manual: Map<String, Pair<Long?, String?>>,
        cameraPlace: String?,
    ) {
        val density = context.resources.displayMetrics.density
        var date = cameraTakenAt
        // Separates a picked date from the initial one. Save writes date only when this is true.
        // Otherwise each uri keeps its stored manual date, even for one photo whose button shows a
        // camera date.
        var dateChanged = false

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Together with requestFocus below, this puts the initial focus on the container
            // instead of the place field.
            isFocusableInTouchMode = true
            val pad = (24 * density).toInt()
            setPadding(pad, (8 * density).toInt(), pad, 0)
        }

        body.addView(
            TextView(context).apply {
                setText(R.string.photo_info_date)
                TextViewCompat.setTextAppearance(
                    this,
                    com.google.android.material.R.style.TextAppearance_Material3_LabelLarge,
                )
            },
        )

        val dateButton = MaterialButton(
            context,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle,
        )
        showDate(dateButton, date)
        dateButton.setOnClickListener {
            // The picker opens on the current date, or on today when there is none.
            val cal = Calendar.getInstance().apply { date?.let { timeInMillis = it } }
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    date = Calendar.getInstance().run {
                        // Clearing first drops leftover seconds and milliseconds. Setting 12:00
                        // local time leaves half a day of margin before the stored instant falls
                        // on another day.
                        clear()
                        set(year, month, day, 12, 0)
                        timeInMillis
                    }
                    dateChanged = true
                    showDate(dateButton, date)
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            ).also { it.datePicker.maxDate = System.currentTimeMillis() }.show()
        }
        body.addView(
            dateButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = (16 * density).toInt() },
        )

        val placeField = TextInputEditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine(true)
            setText(if (single) manual.values.first().second.orEmpty() else "")
        }
        body.addView(
            TextInputLayout(
                context,
                null,
                com.google.android.material.R.attr.textInputOutlinedStyle,
            ).apply {
                hint = context.getString(R.string.photo_info_place)
                // Several photos get the keep-places hint, and one photo shows the camera's place
                // name when one was found.
                helperText = when {
                    !single -> context.getString(R.string.photo_info_keep_places)
                    cameraPlace != null ->
                        context.getString(R.string.photo_info_camera_place, cameraPlace)
                    else -> context.getString(R.string.photo_info_place_help)
                }
                addView(placeField)
            },
        )

        body.requestFocus()

        // For many photos, a blank place means keep each one's own. For one,
        // blank wipes it.
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(
                if (single) context.getString(R.string.photo_info_title)
                else context.resources.getQuantityString(
                    R.plurals.photo_info_title_many,
                    uris.size,
                    uris.size,
                ),
            )
            .setView(body)
            .setPositiveButton(R.string.save) { _, _ ->
                val place = placeField.text?.toString()?.trim().orEmpty()
                uris.forEach { uri ->
                    val (keptDate, keptPlace) = manual.getValue(uri.toString())
                    // An untouched date keeps each photo's own.
                    val newDate = if (dateChanged) date else keptDate
                    // With two photos, an untouched date and a blank place, each photo rewrites
                    // its own kept date and place, so nothing changes. Typing a place overwrites
                    // both.
                    val newPlace = if (single || place.isNotEmpty()) place else keptPlace
                    PhotoInfos.setManual(context, uri, newDate, newPlace)
                }
                onSaved()
            }
            .setNegativeButton(R.string.cancel, null)
        // Reset is offered only when at least one photo has a stored manual date or place.
        if (manual.values.any { (date, place) -> date != null || place != null }) {
            dialog.setNeutralButton(R.string.photo_info_reset) { _, _ ->
                uris.forEach { PhotoInfos.setManual(context, it, null, null) }
                onSaved()
            }
        }
        // This runs on every dismissal, including after Save or Reset, so onClosed comes after
        // onSaved.
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
    }

    private fun showDate(button: MaterialButton, date: Long?) {
        // With several photos and no date chosen, each keeps its own.
        val none = context.getString(
            if (single) R.string.photo_info_no_date else R.string.photo_info_keep_dates,
        )
        // A null date shows the no-date text for one photo and the keep-dates text for several.
        button.text = date?.let { PhotoInfos.fullDate(context, it) } ?: none
    }

    private companion object {
        /**
         * Shared by every dialog, so background reads from successive show calls run one at a
         * time, in order.
         */
        val worker = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
    }
}
