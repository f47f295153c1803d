/*
 * Holds optional date and location facts about a photo, and works out whether today is the photo's
 * anniversary and how many years have passed.
 */
package com.norralix.daliphotoframe

import java.util.Calendar

/**
 * Everything we might want to say about a photo, all optional.
 *
 * @property takenAt When the photo was taken, in ms since epoch; null if unknown.
 * @property lat Where it was taken; null if unknown.
 * @property lon See [lat].
 * @property place A place name, if one is known.
 */
data class PhotoInfo(
    val takenAt: Long?,
    val lat: Double?,
    val lon: Double?,
    val place: String? = null,
) {
    /** Whether there is a place name or a full location. */
    val hasPlace: Boolean get() = place != null || (lat != null && lon != null)

    /**
     * Years between the photo's date and [today], if this is the photo's
     * anniversary, ie the same month and day, at least one year earlier.
     * Null on every other day.
     */
    fun yearsAgoToday(today: Calendar = Calendar.getInstance()): Int? {
        val taken = takenAt ?: return null
        // The photo's timestamp is read in the default time zone, so the month and day compared
        // are local ones.
        val photo = Calendar.getInstance().apply { timeInMillis = taken }
        val years = today.get(Calendar.YEAR) - photo.get(Calendar.YEAR)
        // Rejects photos from this calendar year and any later year, so a same-day photo never
        // counts as an anniversary.
        if (years <= 0) return null
        if (photo.get(Calendar.MONTH) != today.get(Calendar.MONTH)) return null
        // Only after both month and day match is the year difference returned, so a photo taken
        // five calendar years back on this month and day gives 5, while a photo from the 29th of
        // February only matches in leap years.
        if (photo.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) return null
        return years
    }
}
