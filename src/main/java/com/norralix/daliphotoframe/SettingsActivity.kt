/*
 * The frame's settings screen, in the style of PhotoSourcesActivity: one item_setting row per
 * option, each summary showing the current value. Choice options open a single-choice dialog of
 * their titles, on/off options flip on a tap, and the night times open a time picker. Every value
 * goes through the setter of PhotoFrameSettings, ScreenSchedule or Updates, and the rows are bound
 * again after each change.
 */
package com.norralix.daliphotoframe

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar

/** Every option of the frame, each on its own row. */
class SettingsActivity : FrameScreenActivity() {

    /**
     * Lays out activity_settings with settings_root as its root, and nothing else; the rows are
     * filled in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setScreen(R.layout.activity_settings, R.id.settings_root)
    }

    /**
     * Binding here rather than in onCreate means the summaries are read again each time the screen
     * comes back, for instance after the overlay permission screen that the start-on-boot row can
     * open.
     */
    override fun onResume() {
        super.onResume()
        bindRows()
    }

    /**
     * Reads every value fresh from its store and rebinds all rows. The switch, time and choice
     * handlers call it after each save, because each row's click handler holds the value it had
     * when the row was bound.
     */
    private fun bindRows() {
        val interval = PhotoFrameSettings.slideIntervalMs(this)
        bindRow(R.id.row_interval, R.string.settings_interval, intervalText(interval)) {
            // If the stored interval is not one of the offered options, indexOf gives -1, and the
            // dialog then opens with no item ticked.
            val options = PhotoFrameSettings.INTERVAL_OPTIONS_MS.toList()
            choose(R.string.settings_interval, options.map(::intervalText), options.indexOf(interval)) {
                PhotoFrameSettings.setSlideIntervalMs(this, options[it])
            }
        }
        val mode = PhotoFrameSettings.displayMode(this)
        // The row shows only the mode's summary, while each dialog item shows the title and the
        // summary on two lines.
        bindRow(R.id.row_display_mode, R.string.settings_display_mode, getString(mode.summary)) {
            val modes = DisplayMode.entries
            choose(R.string.settings_display_mode,
                modes.map { getString(it.title) + "\n" + getString(it.summary) }, modes.indexOf(mode)) {
                PhotoFrameSettings.setDisplayMode(this, modes[it])
            }
        }
        bindChoice(R.id.row_order, R.string.settings_order, PhotoFrameSettings.photoOrder(this),
            PhotoOrder.entries) { PhotoFrameSettings.setPhotoOrder(this, it) }
        bindChoice(R.id.row_transition, R.string.settings_transition, PhotoFrameSettings.transition(this),
            Transition.entries) { PhotoFrameSettings.setTransition(this, it) }
        bindChoice(R.id.row_caption, R.string.settings_caption, PhotoFrameSettings.captionMode(this),
            CaptionMode.entries) { PhotoFrameSettings.setCaptionMode(this, it) }
        bindSwitch(R.id.row_on_this_day, R.string.settings_on_this_day, PhotoFrameSettings.onThisDay(this)) {
            PhotoFrameSettings.setOnThisDay(this, it)
        }
        // The clock style is read once, and its four fields each feed one row with its own setter.
        val clock = PhotoFrameSettings.clockStyle(this)
        bindChoice(R.id.row_clock_content, R.string.settings_clock_content, clock.content,
            ClockContent.entries) { PhotoFrameSettings.setClockContent(this, it) }
        bindChoice(R.id.row_clock_background, R.string.settings_clock_background, clock.background,
            ClockBackground.entries) { PhotoFrameSettings.setClockBackground(this, it) }
        bindChoice(R.id.row_clock_size, R.string.settings_clock_size, clock.size,
            ClockSize.entries) { PhotoFrameSettings.setClockSize(this, it) }
        bindChoice(R.id.row_clock_position, R.string.settings_clock_position, clock.position,
            ClockPosition.entries) { PhotoFrameSettings.setClockPosition(this, it) }
        bindChoice(R.id.row_night_mode, R.string.settings_night_mode, ScreenSchedule.nightMode(this),
            NightMode.entries) { ScreenSchedule.setNightMode(this, it) }
        // Night start and end are minutes since midnight, so 1350 stands for 22:30.
        bindTime(R.id.row_night_start, R.string.settings_night_start, ScreenSchedule.nightStart(this)) {
            ScreenSchedule.setNightStart(this, it)
        }
        bindTime(R.id.row_night_end, R.string.settings_night_end, ScreenSchedule.nightEnd(this)) {
            ScreenSchedule.setNightEnd(this, it)
        }
        bindSwitch(R.id.row_start_on_boot, R.string.settings_start_on_boot, ScreenSchedule.startOnBoot(this)) {
            // The setting is saved before the permission check, so it stays on even if the user
            // leaves the system screen without granting the overlay.
            ScreenSchedule.setStartOnBoot(this, it)
            // From Android 10 the frame can only open itself with the overlay grant.
            if (it && !ScreenSchedule.canStartByItself(this)) {
                // The package: URI opens the overlay screen for this app only, not the list of all
                // apps.
                startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                )
            }
        }
        bindSwitch(R.id.row_updates, R.string.settings_updates, Updates.isEnabled(this)) {
            Updates.setEnabled(this, it)
        }
    }

    /**
     * Generic row for any Choice: the summary is the current value's title, and the dialog lists
     * the titles of every option in the order given, with the current one ticked.
     */
    private fun <T : Choice> bindChoice(rowId: Int, title: Int, value: T, options: List<T>, save: (T) -> Unit) {
        bindRow(rowId, title, getString(value.title)) {
            choose(title, options.map { getString(it.title) }, options.indexOf(value)) { save(options[it]) }
        }
    }

    /**
     * A tap saves the opposite of on, which was captured at bind time; without the bindRows that
     * follows, a second tap would save that same value again.
     */
    private fun bindSwitch(rowId: Int, title: Int, on: Boolean, save: (Boolean) -> Unit) {
        bindRow(rowId, title, getString(if (on) R.string.settings_on else R.string.settings_off)) {
            save(!on)
            bindRows()
        }
    }

    /**
     * The picker starts at the stored time, split into hours and minutes (1350 gives 22 and 30),
     * and its result is joined back as hour * 60 + minute.
     */
    private fun bindTime(rowId: Int, title: Int, minutes: Int, save: (Int) -> Unit) {
        bindRow(rowId, title, timeText(minutes)) {
            // is24HourFormat makes the picker follow the device's 12 or 24 hour setting.
            TimePickerDialog(this, { _, hour, minute ->
                save(hour * 60 + minute)
                bindRows()
            }, minutes / 60, minutes % 60, DateFormat.is24HourFormat(this)).show()
        }
    }

    /** A single-choice dialog of [labels] with [checked] ticked; picking one saves it and closes. */
    private fun choose(title: Int, labels: List<String>, checked: Int, save: (Int) -> Unit): AlertDialog =
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                save(which)
                // A single-choice item does not close the dialog on its own, so a pick closes it
                // here.
                dialog.dismiss()
                // Rebinds so that the row's summary and its next dialog both use the new value.
                bindRows()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()

    /**
     * Whole seconds are counted first: 30000 ms gives "30 seconds", and 300000 ms gives 300
     * seconds, shown as "5 minutes".
     */
    private fun intervalText(ms: Long): String {
        val seconds = (ms / 1000).toInt()
        return if (seconds < 60) resources.getQuantityString(R.plurals.settings_seconds, seconds, seconds)
        else resources.getQuantityString(R.plurals.settings_minutes, seconds / 60, seconds / 60)
    }

    /**
     * Builds today's date with the given hour and minute, then formats it in the user's time
     * format, so 1350 shows as 22:30 or as 10:30 PM.
     */
    private fun timeText(minutes: Int): String {
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
        }
        return DateFormat.getTimeFormat(this).format(at.time)
    }
}
