/*
 * Robolectric tests of the geohash activity monitor against a local relay. The live tests point
 * NostrRelayManager at that relay through a system property and publish signed events, some of
 * them deliberately invalid. They then poll the monitor's status and snapshot flows until the
 * expected counts appear. The other tests call the aggregator, the status rule and the
 * verification helpers directly with fixed times.
 */
package com.alritix.android.nostr

import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.PreferencesHolder

@RunWith(RobolectricTestRunner::class)
class GeohashActivityMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = LocalRelay()
    /**
     * Event times are in seconds, so the expected lastActiveAt compares directly with this value.
     */
    private val now = System.currentTimeMillis() / 1000

    @After
    fun tearDown() {
        relay.close()
        // Clearing the override keeps a later test from reaching a closed relay's address.
        System.clearProperty(NostrRelayManager.RELAY_OVERRIDE)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // A wait fails after 15 seconds; idling the main looper between checks lets work posted to
        // the main thread run.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun chat(name: String, cell: String, text: String = "hi", at: Long = now) =
        EventSigner.sign(name, 20000, listOf(listOf("g", cell)), text, at)

    private fun presence(name: String, cell: String) = EventSigner.sign(name, 20001, listOf(listOf("g", cell)), "", now)

    @Test
    fun startShowsLiveActivityFromTheRelays() {
        System.setProperty(NostrRelayManager.RELAY_OVERRIDE, relay.start())
        app.getSharedPreferences("alritix_prefs", Context.MODE_PRIVATE).edit()
            .putStringSet("geohash_blocked_users", setOf(EventSigner.publicKey(EventSigner.secretKey("mallory")).uppercase())).commit()
        relay.publish(chat("alice", "u4pru", "hello"))
        relay.publish(chat("alice", "u4pru", "again"))
        relay.publish(chat("bob", "u4pru"))
        relay.publish(presence("carol", "u4pru"))
        relay.publish(presence("alice", "u4pru"))
        relay.publish(presence("dave", "9q8yy"))
        // Left out: no "g" tag, a tag that is not a geohash, a forged signature, a changed id, a blocked author.
        relay.publish(EventSigner.sign("erin", 20000, emptyList(), "untagged", now))
        relay.publish(chat("erin", "ab!cd"))
        // Attaches another author's signature to this event, so verification fails.
        relay.publish(chat("frank", "9q8yy").copy(sig = chat("grace", "9q8yy").sig))
        val honest = chat("heidi", "9q8yy", "real")
        // Changing the content after signing leaves an id and signature that belong to the old
        // content.
        relay.publish(honest.copy(content = "forged"))
        relay.publish(chat("mallory", "9q8yy", "spam"))

        val monitor = GeohashActivityMonitor(app)
        monitor.start()
        // start returns while the monitor is still connecting; LIVE comes only later.
        assertEquals(GeohashActivityMonitor.Status.CONNECTING, monitor.status.value)
        waitFor("live") { monitor.status.value == GeohashActivityMonitor.Status.LIVE && monitor.snapshot.value.channels.size == 2 }

        val snapshot = monitor.snapshot.value
        val cell = snapshot.channel("u4pru")!!
        // For u4pru: three chats from two authors, two presences, and three distinct people over
        // both kinds; the rejected events add nothing.
        assertEquals(3, cell.messages)
        assertEquals(2, cell.chatters)
        assertEquals(2, cell.online)
        assertEquals(3, cell.people)
        assertEquals(now, cell.lastActiveAt)
        val quiet = snapshot.channel("9q8yy")!!
        // Only rejected chats and one presence went to 9q8yy, so it shows 0 messages and 1 online;
        // the totals are 2 + 1 = 3 online and one cell with chat.
        assertEquals(0, quiet.messages)
        assertEquals(1, quiet.online)
        assertEquals(3, snapshot.totalOnline)
        assertEquals(1, snapshot.activeChats)
        assertEquals(listOf("u4pru", "9q8yy"), snapshot.channels.map { it.geohash })

        relay.publish(chat("ivan", "9q8yy", "new"))
        // A chat published after LIVE must reach the snapshot without a restart.
        waitFor("refresh") { monitor.snapshot.value.channel("9q8yy")?.messages == 1 }

        // Focus: the cell's nearest relays are asked after the settle delay.
        val focus = RelayDirectory.closestRelaysForGeohash(Geohash.encode(64.1, -21.9, 3), 3).map { "/" + it.substringAfter("://") }
        // None of these paths is requested before focusOn, so the later wait shows that focusOn
        // caused the requests.
        assertFalse(relay.requestedPaths.containsAll(focus))
        monitor.focusOn(64.1, -21.9)
        waitFor("focus relays") { relay.requestedPaths.containsAll(focus) }

        // Waiting for a subscription first means the later drop to zero proves that stop
        // unsubscribed.
        waitFor("subscriptions") { relay.openSubscriptions() > 0 }
        monitor.stop()
        waitFor("unsubscribed") { relay.openSubscriptions() == 0 }
        assertTrue(NostrRelayManager.getInstance(app).getRelayStatuses().isEmpty())
    }

    @Test
    fun statusTurnsOfflineWithNoRelayAnswering() {
        System.setProperty(NostrRelayManager.RELAY_OVERRIDE, relay.start())
        // Starting the relay gives a real address for the override; closing it leaves nothing to
        // answer.
        relay.close()
        val monitor = GeohashActivityMonitor(app)
        monitor.start()
        waitFor("offline") { monitor.status.value == GeohashActivityMonitor.Status.OFFLINE }
        monitor.stop()
    }

    @Test
    fun statusRules() {
        val s = GeohashActivityMonitor.Status.entries
        // Entries are picked by position, so reordering the Status enum changes what these lines
        // check.
        assertEquals(s[1], activityStatus(false, true, true))
        assertEquals(s[0], activityStatus(false, false, false))
        assertEquals(s[0], activityStatus(true, false, true))
        assertEquals(s[2], activityStatus(false, false, true))
    }

    @Test
    fun aggregatorWindowsAndDuplicateIds() {
        val aggregator = GeohashActivityAggregator()
        val t = 10_000_000_000L
        // record returns true only for an accepted event; the uppercase cell is counted under
        // u4pru, as the later lookups show.
        assertTrue(aggregator.record(20000, "a", "p1", "U4PRU", t - 30 * 60_000, "", t))
        // The same id again is refused, even with another author and a lowercase cell.
        assertFalse(aggregator.record(20000, "a", "p2", "u4pru", t, "", t))
        // A chat 61 × 60000 before t is outside the window that kept the one at 30 × 60000.
        assertFalse(aggregator.record(20000, "b", "p1", "u4pru", t - 61 * 60_000, "", t))
        // A presence 6 × 60000 old is refused while the one 4 × 60000 old below is accepted, so
        // presence has a much shorter window than chat.
        assertFalse(aggregator.record(20001, "c", "p1", "u4pru", t - 6 * 60_000, "", t))
        // Times after the current one are refused, here 10 × 60000 ahead.
        assertFalse(aggregator.record(20000, "d", "p1", "u4pru", t + 10 * 60_000, "", t))
        // A kind other than the two used here is refused.
        assertFalse(aggregator.record(1, "e", "p1", "u4pru", t, "", t))
        assertTrue(aggregator.record(20001, "f", "p3", "u4pru", t - 4 * 60_000, "", t))
        // People are distinct authors over both kinds: p1 and p3 make 2, and the predicate that is
        // true for p3 leaves 1.
        assertEquals(2, aggregator.snapshot(t) { false }.channel("u4pru")!!.people)
        assertEquals(1, aggregator.snapshot(t) { it == "p3" }.channel("u4pru")!!.people)

        // Two more units of 60000 make the presence 6 × 60000 old, past its window, while the
        // chat, now 32 × 60000 old, still counts.
        aggregator.prune(t + 2 * 60_000)
        val later = aggregator.snapshot(t + 2 * 60_000) { false }.channel("u4pru")!!
        assertEquals(0, later.online)
        assertEquals(1, later.messages)
        // Two hours on, nothing is left, and the cell itself is gone.
        aggregator.prune(t + 2 * 60 * 60_000)
        assertTrue(aggregator.snapshot(t + 2 * 60 * 60_000) { false }.channels.isEmpty())
        // Expects 4 for cells of 3 and 2 people, fewer than the plain sum of 5.
        assertEquals(4, estimateDistinctPeople(listOf(later.copy(people = 3), later.copy(people = 2))))
    }

    @Test
    fun proofOfWorkAndSignatures() {
        val event = chat("alice", "u4pru")
        assertTrue(VerifiedEventFilter().admit(event))
        // Another author's key or a malformed signature makes admit refuse the event.
        assertFalse(VerifiedEventFilter().admit(event.copy(pubkey = chat("bob", "u4pru").pubkey)))
        assertFalse(VerifiedEventFilter().admit(event.copy(sig = "00")))

        // Bits are counted from the hex id: f0 starts with a 1 bit, so 0; 01ff begins 0000 0001,
        // so 7; 0008 is twelve zeros and then 1000, so 12.
        assertEquals(0, NostrProofOfWork.leadingZeroBits("f0"))
        assertEquals(7, NostrProofOfWork.leadingZeroBits("01ff"))
        assertEquals(12, NostrProofOfWork.leadingZeroBits("0008"))
        // 000f has 12 leading zero bits and meets 12; 001f has only 11 and fails.
        assertTrue(NostrProofOfWork.validateDifficulty(event.copy(id = "000f"), 12))
        assertFalse(NostrProofOfWork.validateDifficulty(event.copy(id = "001f"), 12))

        // Proof of work starts disabled. The !! needs PreferencesHolder.init to have run already,
        // or it throws.
        assertFalse(PoWPreferenceManager.getCurrentSettings().enabled)
        PreferencesHolder.prefs!!.edit().putBoolean("pow_enabled", true).putInt("pow_difficulty", 8).commit()
        assertEquals(PoWPreferenceManager.PoWSettings(true, 8), PoWPreferenceManager.getCurrentSettings())
        // Passes only when the five-character encoding equals the literal exactly.
        assertNull(Geohash.encode(48.86, 2.35, 5).takeIf { it != "u09tv" })
    }
}
