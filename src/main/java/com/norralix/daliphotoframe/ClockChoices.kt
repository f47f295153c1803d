/*
 * The four parts of a ClockStyle, each a Choice with its title resource.
 */
package com.norralix.daliphotoframe

/** What the clock panel shows. */
enum class ClockContent(override val title: Int) : Choice {
    OFF(R.string.clock_content_off),
    TIME(R.string.clock_content_time),
    TIME_DATE(R.string.clock_content_time_date),
}

/** What sits behind the clock's text. */
enum class ClockBackground(override val title: Int) : Choice {
    BLUR(R.string.clock_background_blur),
    DARK(R.string.clock_background_dark),
    NONE(R.string.clock_background_none),
}

/** The clock's size; [timeScale] is the time's text size as a fraction of the frame's shorter side. */
enum class ClockSize(override val title: Int, val timeScale: Float) : Choice {
    SMALL(R.string.clock_size_small, 0.09f),
    MEDIUM(R.string.clock_size_medium, 0.13f),
    LARGE(R.string.clock_size_large, 0.18f),
}

/** Where the clock panel sits; the random ones move with every photo. */
enum class ClockPosition(override val title: Int) : Choice {
    BOTTOM_LEFT(R.string.clock_position_bottom_left),
    BOTTOM_RIGHT(R.string.clock_position_bottom_right),
    TOP_LEFT(R.string.clock_position_top_left),
    TOP_RIGHT(R.string.clock_position_top_right),
    CENTER(R.string.clock_position_center),
    RANDOM_CORNER(R.string.clock_position_random_corner),
    RANDOM_ANYWHERE(R.string.clock_position_random_anywhere),
}
