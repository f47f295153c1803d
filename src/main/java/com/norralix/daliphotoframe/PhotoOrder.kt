/*
 * Two ways to walk the album, each with its Choice title resource.
 */
package com.norralix.daliphotoframe

// Cómo se recorre el álbum.
enum class PhotoOrder(override val title: Int) : Choice {
    RANDOM(R.string.order_random),
    BY_NAME(R.string.order_by_name),
}
