/*
 * The marks a user can put on one photo; PhotoMarks stores every one but NORMAL.
 */
package com.norralix.daliphotoframe

// Marca de una foto: normal, favorita, menos veces u oculta.
enum class PhotoMark {
    NORMAL,
    FAVORITE,
    LESS,
    HIDDEN,
}
