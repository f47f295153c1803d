/*
 * Lists the overnight behaviours the frame offers, each carrying the string resource used as its
 * title.
 */
package com.norralix.daliphotoframe

/**
 * How the panel behaves overnight.
 *
 *  - OFF: leave the frame running as usual.
 *  - DIM: dim the screen.
 *  - SCREEN_OFF: turn the screen off.
 */
enum class NightMode(override val title: Int) : Choice {
    OFF(R.string.night_mode_off),
    DIM(R.string.night_mode_dim),
    SCREEN_OFF(R.string.night_mode_screen_off),
}
