/*
 * The common shape of the options that the settings screen offers in single-choice dialogs.
 */
package com.norralix.daliphotoframe

/** An option shown in a choice dialog by its [title], a string resource. */
interface Choice {
    val title: Int
}
