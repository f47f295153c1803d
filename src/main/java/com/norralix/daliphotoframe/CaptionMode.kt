/*
 * Lists what the caption under the clock says about the photo on screen.
 */
package com.norralix.daliphotoframe

/** The photo's caption: nothing, its date, or its date and place. */
enum class CaptionMode(override val title: Int) : Choice {
    OFF(R.string.caption_off),
    DATE(R.string.caption_date),
    DATE_PLACE(R.string.caption_date_place),
}
