package com.norralix.daliphotoframe

/** The user-chosen clock panel: what's shown, its backing, size and position. */
data class ClockStyle(
    val content: ClockContent,
    val background: ClockBackground,
    val size: ClockSize,
    val position: ClockPosition,
)
