/*
 * Lists the photo scaling modes: FILL, FIT and AUTO, each pairing a title string resource with a
 * summary string resource.
 */
package com.norralix.daliphotoframe

/** How photos are scaled to the frame; each mode carries its title and summary string resources. */
enum class DisplayMode(val title: Int, val summary: Int) {
    FILL(R.string.display_mode_fill, R.string.display_mode_fill_summary),
    FIT(R.string.display_mode_fit, R.string.display_mode_fit_summary),
    AUTO(R.string.display_mode_auto, R.string.display_mode_auto_summary),
}
