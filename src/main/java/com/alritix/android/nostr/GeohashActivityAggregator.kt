/*
 * Keeps a sliding record of geohash chat and presence events per cell and summarises it for
 * display. record admits an event only if its kind has a window, its time lies inside that window
 * or at most five minutes ahead, and its id is new. prune later drops expired ids, messages,
 * presence entries and empty cells. snapshot applies the windows again, so its counts do not
 * depend on when prune last ran. The free functions turn relay state into a status and channel
 * counts into one estimate of people.
 */
package com.alritix.android.nostr

/**
 * Counts geohash chat activity: kind 20000 is a chat message, kept for an hour; kind 20001 is
 * presence, kept for five minutes. Each event id is counted once.
 */
class GeohashActivityAggregator {
    private class Cell(val geohash: String) {
        // Throws on a tag that is not a geohash, before the event is stored.
        val center = Geohash.center(geohash)
        // (time in ms, pubkey) of each chat message in the hour.
        val messages = ArrayList<Pair<Long, String>>()
        // Last presence time in ms by pubkey.
        val presence = HashMap<String, Long>()
    }

    /**
     * Keyed by the lowercased geohash, so tags that differ only in case share one cell.
     */
    private val cells = HashMap<String, Cell>()
    // Event id to the time it stops mattering.
    private val seenIds = HashMap<String, Long>()

    /**
     * Returns true only when the event was stored. Example: a chat created 61 minutes before nowMs
     * fails the window check, and so does any event more than MAX_FUTURE_SKEW_MS ahead of nowMs.
     */
    fun record(kind: Int, id: String, pubkey: String, geohash: String, createdAtMs: Long, content: String, nowMs: Long): Boolean {
        val window = windowOf(kind) ?: return false
        if (createdAtMs < nowMs - window || createdAtMs > nowMs + MAX_FUTURE_SKEW_MS) return false
        val key = geohash.lowercase()
        // The cell and its centre are built before the duplicate check, so a bad geohash throws
        // even when the id repeats. The cell is put into cells only after the id is accepted.
        val cell = cells[key] ?: Cell(key)
        if (seenIds.containsKey(id)) return false
        // The id is kept until its event would fall out of its window. After that point the time
        // check rejects the event anyway, so prune can forget the id safely.
        seenIds[id] = createdAtMs + window
        cells[key] = cell
        val author = pubkey.lowercase()
        if (kind == KIND_CHAT) {
            cell.messages.add(Pair(createdAtMs, author))
        } else {
            // Only the latest presence per author is kept, so an older event that arrives late
            // does not move it back.
            cell.presence[author] = maxOf(createdAtMs, cell.presence[author] ?: 0L)
        }
        return true
    }

    /** Drops what left its window, and cells left empty. */
    fun prune(nowMs: Long) {
        // An id is dropped when its expiry is strictly before nowMs, the same boundary that
        // record's window check uses.
        seenIds.values.removeIf { it < nowMs }
        val iterator = cells.values.iterator()
        while (iterator.hasNext()) {
            val cell = iterator.next()
            cell.messages.removeIf { it.first < nowMs - CHAT_WINDOW_MS }
            cell.presence.values.removeIf { it < nowMs - PRESENCE_WINDOW_MS }
            if (cell.messages.isEmpty() && cell.presence.isEmpty()) iterator.remove()
        }
    }

    /** The channels in their windows at nowMs, busiest first, leaving blocked pubkeys out. */
    fun snapshot(nowMs: Long, isBlocked: (String) -> Boolean): GeohashActivitySnapshot {
        val allOnline = HashSet<String>()
        val channels = ArrayList<GeohashChannelActivity>()
        for (cell in cells.values) {
            // The windows are applied again here, so the result is right even if prune has not run
            // since events aged out.
            val messages = cell.messages.filter { it.first >= nowMs - CHAT_WINDOW_MS && !isBlocked(it.second) }
            val online = cell.presence.filter { it.value >= nowMs - PRESENCE_WINDOW_MS && !isBlocked(it.key) }
            if (messages.isEmpty() && online.isEmpty()) continue
            val chatters = messages.mapTo(HashSet()) { it.second }
            val people = HashSet(chatters).apply { addAll(online.keys) }
            // Each side gives 0 when it is empty; the check above ensures at least one side has a
            // value.
            val lastActiveMs = maxOf(messages.maxOfOrNull { it.first } ?: 0L, online.values.maxOrNull() ?: 0L)
            allOnline.addAll(online.keys)
            val (lat, lon) = cell.center
            // lastActiveAt is in seconds, truncated: 90,500 ms becomes 90.
            channels.add(
                GeohashChannelActivity(
                    geohash = cell.geohash,
                    latitude = lat,
                    longitude = lon,
                    online = online.size,
                    chatters = chatters.size,
                    messages = messages.size,
                    people = people.size,
                    lastActiveAt = lastActiveMs / 1000L
                )
            )
        }
        // Ties on messages go to the channel with more people, then to geohash order, so equal
        // channels keep the same order between snapshots.
        channels.sortWith(compareByDescending<GeohashChannelActivity> { it.messages }.thenByDescending { it.people }.thenBy { it.geohash })
        // The second figure counts distinct online pubkeys across all cells; the third counts
        // channels with at least one message in the hour.
        return GeohashActivitySnapshot(channels, allOnline.size, channels.count { it.messages > 0 })
    }

    private fun windowOf(kind: Int): Long? = when (kind) {
        KIND_CHAT -> CHAT_WINDOW_MS
        KIND_PRESENCE -> PRESENCE_WINDOW_MS
        else -> null
    }

    companion object {
        const val KIND_CHAT = 20000
        const val KIND_PRESENCE = 20001
        const val CHAT_WINDOW_MS = 60 * 60 * 1000L
        const val PRESENCE_WINDOW_MS = 5 * 60 * 1000L
        const val MAX_FUTURE_SKEW_MS = 5 * 60 * 1000L
    }
}

/**
 * LIVE once events have arrived; OFFLINE when none have, the grace period is over and no watched
 * relay is connected; CONNECTING otherwise.
 */
fun activityStatus(anyConnected: Boolean, receivedTraffic: Boolean, pastGrace: Boolean): GeohashActivityMonitor.Status = when {
    // Traffic takes precedence over connection state, so relays that drop after events have
    // arrived still read as LIVE.
    receivedTraffic -> GeohashActivityMonitor.Status.LIVE
    pastGrace && !anyConnected -> GeohashActivityMonitor.Status.OFFLINE
    else -> GeohashActivityMonitor.Status.CONNECTING
}

/**
 * People across channels. One person can stand in several channels, so the sum overcounts: the
 * busiest channel counts whole and the others count half, and never less than the busiest.
 */
fun estimateDistinctPeople(channels: List<GeohashChannelActivity>): Int {
    // Example: channels with 10, 4 and 3 people give largest 10 and rest 7, so the result is 10 +
    // (7+1)/2 = 14; the +1 rounds half up.
    if (channels.isEmpty()) return 0
    val largest = channels.maxOf { it.people }
    val rest = channels.sumOf { it.people } - largest
    return largest + (rest + 1) / 2
}
