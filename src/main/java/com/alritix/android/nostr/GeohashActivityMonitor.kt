package com.alritix.android.nostr

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the globe home screen's live activity layer: one Nostr subscription per signal kind
 * over a sweep of anchor relays plus a few relays near the last focused cell, fanning incoming
 * events into [GeohashActivityAggregator] and publishing its snapshot twice a second.
 *
 * Incoming events are queued into a bounded inbox and drained on a dedicated single-threaded
 * worker, where filtering, PoW validation and aggregation ({@link ingest}) run.
 */
class GeohashActivityMonitor(private val context: Context) {

    enum class Status {
        CONNECTING,   // opened, nothing arrived yet
        LIVE,          // traffic flowing
        OFFLINE        // no traffic and effectively no watched relay connected
    }

    private val relayManager = NostrRelayManager.getInstance(context.applicationContext)
    private val aggregator = GeohashActivityAggregator()
    private val eventFilter = VerifiedEventFilter()

    private val _snapshot = MutableStateFlow(GeohashActivitySnapshot.EMPTY)
    val snapshot: StateFlow<GeohashActivitySnapshot> = _snapshot.asStateFlow()

    private val _status = MutableStateFlow(Status.CONNECTING)
    val status: StateFlow<Status> = _status.asStateFlow()

    private var scope: CoroutineScope? = null
    private var inbox: Channel<NostrEvent>? = null
    private var focusJob: Job? = null
    private val subscriptionIds = mutableListOf<String>()
    private val subscribedRelays = mutableSetOf<String>()
    private val openedRelays = mutableSetOf<String>()
    private var blocked: Set<String> = emptySet()
    private var lastFocusCell: String? = null
    private var startedAtMs = 0L
    private var receivedTraffic = false
    private var dirty = false

    // Read by the publish loop on the worker thread; always replaced with a new immutable set,
    // never mutated in place.
    @Volatile private var watchedRelays: Set<String> = emptySet()

    fun start() {
        if (scope != null) return
        // A single-thread view means the consumer and publisher never run at the same time, so
        // dirty, blocked and aggregator need no locks. SupervisorJob keeps one loop's failure from
        // cancelling the other.
        val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
        // With DROP_OLDEST, trySend never suspends or fails on a full buffer. A burst beyond 4096
        // queued events discards the oldest ones instead of stalling the relay callback.
        val bufferedInbox = Channel<NostrEvent>(
            INBOX_CAPACITY,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        scope = workerScope
        inbox = bufferedInbox

        receivedTraffic = false
        startedAtMs = System.currentTimeMillis()
        _status.value = Status.CONNECTING

        // Consumer: load the blocked users once, then drain the inbox sequentially on the worker.
        workerScope.launch {
            val prefs = context.applicationContext.getSharedPreferences("alritix_prefs", Context.MODE_PRIVATE)
            // Entries are lowercased so matching ignores case.
            blocked = (prefs.getStringSet("geohash_blocked_users", emptySet()) ?: emptySet())
                .toSet()
                .mapTo(HashSet()) { it.lowercase() }

            for (event in bufferedInbox) {
                try {
                    // Only a recorded event marks the snapshot dirty; rejected events cost no
                    // republish.
                    if (ingest(event, System.currentTimeMillis())) dirty = true
                } catch (e: Exception) {
                    // Deliberately generic: a thrown message can echo user-origin text.
                    Log.w(TAG, "Dropped a malformed globe activity event")
                }
            }
        }

        // Publisher: ticks regardless of whether anything changed, so a quiet network still
        // visibly expires old cells and eventually flips status to OFFLINE.
        workerScope.launch {
            var lastPruneAt = System.currentTimeMillis()
            while (isActive) {
                delay(PUBLISH_INTERVAL_MS)
                val now = System.currentTimeMillis()
                // 15 s at a 500 ms tick means a prune runs about every 30 ticks.
                val shouldPrune = now - lastPruneAt >= PRUNE_INTERVAL_MS
                if (shouldPrune) {
                    aggregator.prune(now)
                    lastPruneAt = now
                }
                if (dirty) {
                    receivedTraffic = true
                }
                _status.value = activityStatus(
                    anyWatchedRelayConnected(),
                    receivedTraffic,
                    now - startedAtMs >= OFFLINE_GRACE_MS
                )
                // Status is recomputed every tick, but the snapshot is rebuilt only after new data
                // or a prune.
                if (dirty || shouldPrune) {
                    dirty = false
                    // The set is captured once so the whole snapshot uses one blocked set.
                    val blockedSnapshot = blocked
                    _snapshot.value = aggregator.snapshot(now) { it in blockedSnapshot }
                }
            }
        }

        subscribe(sweepRelays())
        lastFocusCell?.let { subscribe(focusRelays(it)) }
    }

    fun stop() {
        // Clearing scope first makes later subscribe() and focusOn() calls return early.
        // Cancelling the scope also cancels any pending focusJob.
        val s = scope ?: return
        scope = null
        focusJob = null
        s.cancel()
        inbox?.close()
        inbox = null
        subscriptionIds.forEach { relayManager.unsubscribe(it) }
        subscriptionIds.clear()
        subscribedRelays.clear()
        watchedRelays = emptySet()
        // Return relays this monitor introduced to the connection pool.
        relayManager.releaseRelays(openedRelays)
        openedRelays.clear()
    }

    /**
     * Re-subscribes only when the center crosses into a different [FOCUS_PRECISION]-char cell;
     * a new cell cancels the pending settle timer before starting another one.
     */
    fun focusOn(latitude: Double, longitude: Double) {
        val cell = Geohash.encode(latitude, longitude, FOCUS_PRECISION)
        if (cell == lastFocusCell) return
        lastFocusCell = cell

        // Before start() the cell is still remembered, and start() subscribes its focus relays
        // then.
        val workerScope = scope ?: return
        focusJob?.cancel()
        focusJob = workerScope.launch {
            // Debounce: each new cell restarts this 1.2 s wait, so panning across several cells
            // subscribes only for the last one.
            delay(FOCUS_SETTLE_MS)
            // Hop to main for the subscribe call.
            launch(Dispatchers.Main) {
                // Computed when the timer fires, so the headroom reflects relays subscribed in the
                // meantime.
                val relays = focusRelays(cell)
                subscribe(relays)
            }
        }
    }

    private fun ingest(event: NostrEvent, nowMs: Long): Boolean {
        // The first "g" tag wins. Untagged events are discarded before the filter and PoW cost
        // anything.
        val geohash = event.tags.firstNotNullOfOrNull { tag ->
            if (tag.size >= 2 && tag[0] == "g") tag[1] else null
        } ?: return false

        // Drop events the verified filter rejects.
        if (!eventFilter.admit(event)) return false

        // Kind-20000 events must pass the configured PoW difficulty before being counted.
        if (event.kind == 20000) {
            val settings = PoWPreferenceManager.getCurrentSettings()
            // When PoW is disabled or the difficulty is 0, every kind-20000 event passes.
            if (settings.enabled && settings.difficulty > 0 && !NostrProofOfWork.validateDifficulty(event, settings.difficulty)) {
                return false
            }
        }

        // createdAt is in seconds; e.g. 1_000 s becomes 1_000_000 ms.
        return aggregator.record(
            event.kind,
            event.id,
            event.pubkey,
            geohash,
            event.createdAt * 1_000L,
            event.content,
            nowMs
        )
    }

    private fun subscribe(relays: List<String>) {
        if (scope == null) return
        val newRelays = relays.filterNot { it in subscribedRelays }
        if (newRelays.isEmpty()) return
        // Track which relays are new to the manager, so stop() releases only those.
        val alreadyKnownByManager = relayManager.relays.value.map { it.url }.toHashSet()
        openedRelays.addAll(newRelays.filterNot { it in alreadyKnownByManager })
        subscribedRelays.addAll(newRelays)
        // A fresh copy is published for the publish loop; the mutable set itself stays on this
        // side.
        watchedRelays = subscribedRelays.toSet()

        relayManager.connectToRelays(newRelays)

        // Seconds. Kind 20000 looks back one hour and kind 20001 five minutes, e.g. now=10_000
        // gives since 6_400 and 9_700.
        val now = System.currentTimeMillis() / 1000L
        // After stop() nulls inbox, late events from the relay manager are silently dropped.
        val handler: (NostrEvent) -> Unit = { event ->
            inbox?.trySend(event)
        }
        val filters = listOf(
            NostrFilter(
                kinds = listOf(20000),
                since = (now - 3600L).toInt(),
                limit = REQUEST_LIMIT
            ),
            NostrFilter(
                kinds = listOf(20001),
                since = (now - 300L).toInt(),
                limit = REQUEST_LIMIT
            )
        )
        for (filter in filters) {
            // Each call opens two subscriptions limited to the new relays. Their ids are kept so
            // stop() can unsubscribe all of them.
            val id = relayManager.subscribe(
                filter = filter,
                id = "globe-activity-${UUID.randomUUID()}",
                handler = handler,
                targetRelayUrls = newRelays,
                isManual = true
            )
            subscriptionIds.add(id)
        }
    }

    private fun anyWatchedRelayConnected(): Boolean {
        val relays = watchedRelays
        if (relays.isEmpty()) return false
        return try {
            // Any failure reading statuses counts as not connected.
            relayManager.getRelayStatuses()
                .any { it.isConnected && it.url in relays }
        } catch (_: Throwable) {
            false
        }
    }

    private fun sweepRelays(): List<String> {
        val perAnchor = SWEEP_ANCHORS.map { RelayDirectory.closestRelaysForGeohash(it, RELAYS_PER_ANCHOR) }
        val ordered = LinkedHashSet<String>()
        // Default relays first, then each anchor's nearest relay, then each anchor's second nearest.
        ordered.addAll(NostrRelayManager.defaultRelays())
        // Round-robin gives every anchor its nearest relay before any anchor gets a second.
        // Defaults plus 22 nearest usually fill the 24-relay cap, so second-nearest relays appear
        // only after duplicates.
        for (i in 0 until RELAYS_PER_ANCHOR) {
            for (closest in perAnchor) {
                closest.getOrNull(i)?.let { ordered.add(it) }
            }
        }
        return ordered.toList().take(MAX_SWEEP_RELAYS)
    }

    private fun focusRelays(cell: String): List<String> {
        // Reserve only the currently available headroom for novel relays. Reused
        // sweep/default relays are already watched and must not hide genuinely new
        // focus-local relays behind the TOTAL cap.
        val available = MAX_TOTAL_RELAYS - subscribedRelays.size
        if (available <= 0) return emptyList()
        return RelayDirectory.closestRelaysForGeohash(cell, RELAYS_PER_FOCUS)
            .filterNot { it in subscribedRelays }
            .take(available)
    }

    private companion object {
        /**
         * 2-char geohash anchors spread over the globe, each contributing its nearest relays
         * via [RelayDirectory]. Overlapping relay URLs across nearby anchors are deduplicated,
         * so the real wire footprint can be below MAX_SWEEP_RELAYS.
         */
        val SWEEP_ANCHORS = listOf(
            "9q", "dr", "dn",
            "9g", "d5", "6g",
            "69", "gc", "u0",
            "u3", "uc", "sr",
            "sx", "st", "s1",
            "kz", "tt", "te",
            "w2", "wx", "xn",
            "r3"
        )
        const val RELAYS_PER_ANCHOR = 2
        const val MAX_SWEEP_RELAYS = 24
        const val RELAYS_PER_FOCUS = 3
        // Hard ceiling on the distinct relays watched by the sweep plus the focus deepening;
        // the focus layer only fills the headroom the sweep did not already claim.
        const val MAX_TOTAL_RELAYS = 36
        const val FOCUS_PRECISION = 3
        const val REQUEST_LIMIT = 500

        const val INBOX_CAPACITY = 4096
        // Status and snapshot recomputation tick.
        const val PUBLISH_INTERVAL_MS = 500L
        const val PRUNE_INTERVAL_MS = 15_000L
        // Past this point with still no traffic, a globe may be labeled OFFLINE rather than
        // staying on CONNECTING — see activityStatus().
        const val OFFLINE_GRACE_MS = 8_000L
        // Debounce before deepening around a newly focused cell.
        const val FOCUS_SETTLE_MS = 1_200L
        const val TAG = "GeohashActivityMonitor"
    }
}
