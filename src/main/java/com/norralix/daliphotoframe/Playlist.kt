/*
 * Chooses the next photo to show from a changing list, keeping a queue of upcoming photos and a
 * bounded history of shown ones. next reconciles both with the current list through sync, builds a
 * new round with fillRound whenever the queue runs dry, and records the result. previous and
 * shownNow edit the same queue and history so stepping back or an outside change keeps the
 * rotation consistent. Marks and on-this-day membership are looked up by the uri's string form.
 */
package com.norralix.daliphotoframe

import android.net.Uri
import java.util.Random

/**
 * Decides which photo is shown next.
 *
 * - RANDOM order: shuffled rounds, so every photo shows once per round and a
 *   round doesn't open with the photo just shown.
 * - Other orders: the photos in their given order, round after round.
 * - LESS photos show only every [LESS_EVERY]th round; favorites and photos
 *   from this day show twice per round.
 */
class Playlist {

    /** how the playlist walks through photos */
    var order: PhotoOrder = PhotoOrder.RANDOM
        set(value) {
            // Only a real change discards the queue; the next call to next then builds a round in
            // the new order.
            if (field != value) upcoming.clear() // the queued round belongs to the old order
            field = value
        }

    /** photos queued up to show, next first */
    private val upcoming = ArrayDeque<Uri>()
    /** photos already shown, oldest first */
    private val history = ArrayList<Uri>()
    /**
     * The photo set seen at the last sync; empty until the first one.
     */
    private var known: Set<Uri> = emptySet()
    /**
     * Counts rounds built; it staggers which LESS photos are included.
     */
    private var round = 0
    private val random = Random()

    /**
     * The photo to show next, or null when there are no photos. [marks] and
     * [onThisDay] are keyed by the uri's string form.
     */
    fun next(
        photos: List<Uri>,
        marks: Map<String, PhotoMark>,
        onThisDay: Set<String> = emptySet()
    ): Uri? {
        if (photos.isEmpty()) return null
        sync(photos)
        if (upcoming.isEmpty()) fillRound(photos, marks, onThisDay)
        // fillRound never builds an empty round from a non-empty list, so the null branch only
        // guards the type.
        val uri = upcoming.removeFirstOrNull() ?: return null
        remember(uri)
        return uri
    }

    /**
     * Step back to the previously shown photo (remote "back" button). Returns
     * null when there's nothing earlier in the current playback.
     */
    fun previous(photos: List<Uri>): Uri? {
        sync(photos)
        // The last history entry is the photo on screen, so stepping back needs at least one more
        // before it.
        if (history.size < 2) return null
        // The current photo goes back to the front of the queue, so the following next shows it
        // again.
        upcoming.addFirst(history.removeAt(history.lastIndex)) // forward again
        return history.last()
    }

    /**
     * Record a photo that is on screen now but wasn't chosen by [next]. Dequeuing
     * it prevents the timer from re-showing it immediately.
     */
    fun shownNow(uri: Uri) {
        // Removes only its first queued occurrence; a favorite's second copy stays in the round.
        upcoming.remove(uri)
        remember(uri)
    }

    /** Reconcile the queue and history with the current photo set, dropping
     *  photos that are gone. New photos join the queued round: at a random
     *  position in RANDOM order, at its end otherwise. */
    fun sync(photos: List<Uri>) {
        val current = photos.toSet()
        // An unchanged set costs one set comparison and leaves the queue untouched.
        if (current == known) return
        upcoming.retainAll { current.contains(it) }
        history.retainAll { current.contains(it) }
        val added = photos.filter { it !in known }
        // On the first sync nothing is inserted, because next builds the whole round from the
        // list.
        if (known.isNotEmpty()) {
            if (order == PhotoOrder.RANDOM) {
                // The index runs 0..size inclusive, so a new photo may also go to the very front
                // or end.
                for (uri in added) upcoming.add(random.nextInt(upcoming.size + 1), uri)
            } else {
                for (uri in added) upcoming.addLast(uri)
            }
        }
        known = current
    }

    /**
     * Queue the next round. A photo marked LESS appears once every [LESS_EVERY]
     * rounds (staggered per uri) unless it's from this day; favorites and photos
     * from this day appear a second time, half a round after the first.
     */
    private fun fillRound(photos: List<Uri>, marks: Map<String, PhotoMark>,
                          onThisDay: Set<String>) {
        fun mark(uri: Uri): PhotoMark = marks[uri.toString()] ?: PhotoMark.NORMAL
        fun today(uri: Uri): Boolean = uri.toString() in onThisDay
        val source = photos.filter {
            // Example: round 4 and a stableHash of 2 give 6 % 3 == 0, so that LESS photo joins
            // this round; others of its kind wait for their turn.
            mark(it) != PhotoMark.LESS || today(it) || (round + stableHash(it)) % LESS_EVERY == 0
        }.ifEmpty { photos } // never an empty round
        val roundPhotos = ArrayList(if (order == PhotoOrder.RANDOM) source.shuffled(random) else source)
        // don't open the round with the photo just shown
        if (roundPhotos.size > 1 && roundPhotos.first() == history.lastOrNull()) {
            // Swaps with a random later slot, never index 0, so the photo just shown is not
            // repeated at once.
            val i = random.nextInt(roundPhotos.size - 1) + 1
            roundPhotos[0] = roundPhotos[i].also { roundPhotos[i] = roundPhotos[0] }
        }
        // in random order, a photo from this day opens the round
        if (order == PhotoOrder.RANDOM) {
            // The photo just shown is skipped here too, so moving a today photo forward cannot
            // undo the swap above.
            val firstTodayIndex = roundPhotos.indexOfFirst { today(it) && it != history.lastOrNull() }
            if (firstTodayIndex > 0) {
                roundPhotos.add(0, roundPhotos.removeAt(firstTodayIndex))
            }
        }
        // favorites and photos from this day show again half a round later;
        // skipped in rounds of fewer than 3 photos
        val favorites = roundPhotos.filter { mark(it) == PhotoMark.FAVORITE || today(it) }
        for (uri in favorites) {
            if (roundPhotos.size < 3) break
            // Uses the first occurrence, and the list grows with each insert. Example: 6 photos
            // with a favorite at index 1 places its copy at 1 + 3 = 4.
            roundPhotos.add((roundPhotos.indexOf(uri) + roundPhotos.size / 2).coerceAtMost(roundPhotos.size), uri)
        }
        upcoming.addAll(roundPhotos)
        round++
    }

    // String.hashCode is stable across runs; spreads LESS photos over the rounds
    private fun stableHash(uri: Uri): Int {
        val h = uri.toString().hashCode()
        // Kotlin's % keeps the sign, so a hash of -7 gives -1, then 2 after adding and reducing
        // again; the result is always 0..LESS_EVERY-1.
        return ((h % LESS_EVERY) + LESS_EVERY) % LESS_EVERY
    }

    private fun remember(uri: Uri) {
        history.add(uri)
        // Drops the oldest entry, keeping at most MAX_HISTORY shown photos for previous.
        if (history.size > MAX_HISTORY) history.removeAt(0)
    }

    private companion object {
        // a LESS photo shows once in this many rounds
        const val LESS_EVERY = 3
        const val MAX_HISTORY = 200
    }
}
