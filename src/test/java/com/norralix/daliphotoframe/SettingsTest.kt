/*
 * Drives the settings screen and the stored preferences. Picking from a row's list dialog, or
 * tapping a switch row, saves the value and updates that row's summary. Defaults hold until
 * written, and stored names that match no constant read back as the default. The night window is
 * checked across midnight, for the wait until its next edge, and when its start and end meet.
 */
package com.norralix.daliphotoframe

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun choicesAndSwitchesAreSavedAndShownOnTheirRows() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Reads the summary text inside a row; each row layout holds its own setting_summary view.
        fun summary(row: Int) = screen.findViewById<View>(row).findViewById<TextView>(R.id.setting_summary).text.toString()
        // Opens the row's choice dialog and clicks the item at the given index, then idles the
        // main looper so the save and the summary refresh run.
        fun pick(row: Int, index: Int) {
            screen.findViewById<View>(row).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
            TestPhotos.waitFor { true }
        }
        assertEquals("5 seconds", summary(R.id.row_interval))
        // Index 3 of the interval list is expected to be one minute, which reads back as 60,000
        // ms.
        pick(R.id.row_interval, 3)
        pick(R.id.row_clock_position, ClockPosition.CENTER.ordinal)
        // The updates row starts enabled, so one click turns checks off.
        screen.findViewById<View>(R.id.row_updates).performClick()

        assertEquals(60_000L, PhotoFrameSettings.slideIntervalMs(context))
        assertEquals("1 minute", summary(R.id.row_interval))
        assertEquals(ClockPosition.CENTER, PhotoFrameSettings.clockStyle(context).position)
        assertEquals("Centre", summary(R.id.row_clock_position))
        assertFalse(Updates.isEnabled(context))
        assertEquals("Off", summary(R.id.row_updates))
    }

    @Test
    fun defaultsHoldUntilSetAndAnUnknownStoredNameReadsAsTheDefault() {
        assertEquals(ClockStyle(ClockContent.TIME_DATE, ClockBackground.BLUR, ClockSize.MEDIUM, ClockPosition.RANDOM_CORNER),
            PhotoFrameSettings.clockStyle(context))
        assertEquals(CaptionMode.DATE_PLACE, PhotoFrameSettings.captionMode(context))
        assertTrue(PhotoFrameSettings.onThisDay(context))
        // Writes names that match no constant straight into the photo_frame preferences; the
        // readers then fall back to RANDOM transition and OFF night mode.
        context.getSharedPreferences("photo_frame", 0).edit()
            .putString("transition", "WIPE").putString("night_mode", "SLEEP").commit()
        assertEquals(Transition.RANDOM, PhotoFrameSettings.transition(context))
        assertEquals(NightMode.OFF, ScreenSchedule.nightMode(context))
    }

    @Test
    fun theNightWindowWrapsMidnightAndAnEmptyOneIsNeverNight() {
        fun at(hour: Int, minute: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }
        ScreenSchedule.setNightMode(context, NightMode.DIM)
        // The default window covers 23:30 and 06:59 but not 22:59 or 07:00, so it wraps past
        // midnight and its end minute is not night.
        assertTrue(ScreenSchedule.isNight(context, at(23, 30)))
        assertTrue(ScreenSchedule.isNight(context, at(6, 59)))
        assertFalse(ScreenSchedule.isNight(context, at(7, 0)))
        assertFalse(ScreenSchedule.isNight(context, at(22, 59)))

        // Minutes since midnight; the later % 1440 keeps window times inside one day, so 23:50 is
        // 1430 and adding 30 wraps to 20.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        ScreenSchedule.setNightStart(context, (now + 30) % 1440)
        ScreenSchedule.setNightEnd(context, (now + 90) % 1440)
        // The next change is the window start 30 minutes ahead; seconds already spent in the
        // current minute make the wait shorter than a full 30 minutes.
        val wait = ScreenSchedule.msUntilNextChange(context)
        assertTrue("$wait", wait in 28 * 60_000L..30 * 60_000L) // the minute may turn meanwhile

        // With start equal to end the window is empty, so neither now nor 31 minutes later counts
        // as night.
        ScreenSchedule.setNightEnd(context, (now + 30) % 1440)
        assertFalse(ScreenSchedule.isNight(context, at(now / 60, now % 60)))
        assertFalse(ScreenSchedule.isNight(context, Calendar.getInstance().apply { add(Calendar.MINUTE, 31) }))
    }
}
