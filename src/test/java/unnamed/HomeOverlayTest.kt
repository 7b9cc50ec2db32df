/*
 * Drives MainActivity under Robolectric against a local relay, then checks what the home overlay
 * shows and does: status pill and channel rows, the detail card with its stepper and hint, the
 * spam panel wired to the ChatRateLimiter singleton, geocoded place names and the lists screen.
 * Every test first calls launch, which seeds the relay, points NostrRelayManager at it through a
 * system property and builds the activity. UI checks go through idleUntil, which pumps the main
 * looper until a condition over the overlay's view tree holds. tearDown undoes the property and
 * the limiter state, because the singleton outlives each test.
 */
package unnamed

import android.Manifest
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.alritix.android.nostr.EventSigner
import com.alritix.android.nostr.LocalRelay
import com.alritix.android.nostr.NostrRelayManager
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeOverlayTest {
    /**
     * One relay per test instance; it is started in launch and closed in tearDown.
     */
    private val relay = LocalRelay()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        // controller is lateinit, so tearDown relies on every test having called launch first.
        controller.pause().stop().destroy()
        relay.close()
        System.clearProperty(NostrRelayManager.RELAY_OVERRIDE)
        // Puts the shared limiter back to default limits, enabled and without bypass, so the next
        // test does not inherit slider or switch changes.
        ChatRateLimiter.INSTANCE.setConfig(SpamLimits.DEFAULTS.toConfig(ChatRateLimiter.INSTANCE.config))
        ChatRateLimiter.INSTANCE.setEnabled(true)
        ChatRateLimiter.INSTANCE.setDebugBypass(false)
    }

    private fun launch() {
        val now = System.currentTimeMillis() / 1000
        // Seeds two events in cell u09tv (both kind 20000) and two in dr5ru (kinds 20001 and
        // 20000), each tagged "g" with its cell and stamped with the current Unix time in seconds.
        for ((name, kind, cell) in listOf(Triple("a", 20000, "u09tv"), Triple("b", 20000, "u09tv"), Triple("c", 20001, "dr5ru"), Triple("d", 20000, "dr5ru"))) {
            relay.publish(EventSigner.sign(name, kind, listOf(listOf("g", cell)), "hi", now))
        }
        // The override is set before the activity is built so that it is already in place when the
        // activity starts.
        System.setProperty(NostrRelayManager.RELAY_OVERRIDE, relay.start())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // launch returns only once both seeded cells are listed in the overlay.
        idleUntil { texts().any { it == "#u09tv" } && texts().any { it == "#dr5ru" } }
    }

    /**
     * The condition is checked before any idling, so one that already holds returns at once. Each
     * round advances the main looper 16 ms and sleeps 5 ms of real time so relay traffic can
     * arrive; after millis of wall time (15 s by default) the test fails with "timed out".
     */
    private fun idleUntil(millis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Pre-order walk: the root comes first, then each child's subtree in child order. Order-based
     * checks such as indexOf depend on this matching the on-screen order.
     */
    private fun views(root: View = activity.overlay): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Buttons are dropped because Button is itself a TextView.
     */
    private fun texts() = views().filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

    /**
     * The row is the parent of the first TextView with that exact text; first throws
     * NoSuchElementException if there is none.
     */
    private fun rowOf(text: String): View = views().first { it is TextView && it.text.toString() == text }.parent as View

    @Test
    fun statusPillAndChannelList() {
        launch()
        idleUntil { views().any { it.contentDescription == "2 active chats, 1 people online" } }
        val row = rowOf("#u09tv") as ViewGroup
        val rowTexts = views(row).filterIsInstance<TextView>().map { it.text.toString() }
        // The row holds the cell name, then "2" and "2/h", matching the two events seeded in
        // u09tv.
        assertEquals(listOf("#u09tv", "2", "2/h"), rowTexts)
        // Busiest first.
        assertTrue(texts().indexOf("#u09tv") < texts().indexOf("#dr5ru"))
        row.performClick()
        // Clicking a row makes its cell the sampler's selection.
        idleUntil { activity.sampler.selectedGeohash() == "u09tv" }
    }

    @Test
    fun detailCardStepperAndHint() {
        launch()
        // Before anything is selected, an icon named "Open" is on screen.
        assertTrue(views().any { it is IconView && (it as IconView).vector?.name == "Open" })
        activity.sampler.select("u09tv")
        idleUntil { texts().contains("#u09tv") && texts().contains("city \u00b7 nostr") }
        // No events were seeded in u09tw, so the card shows its empty state.
        activity.sampler.select("u09tw")
        idleUntil { texts().contains("No recent activity") }

        // The stepper buttons are the ButtonBoxes that contain a KeyboardArrow icon.
        val stepper = views().filterIsInstance<ButtonBox>().filter { b -> views(b).any { (it as? IconView)?.vector?.name?.startsWith("KeyboardArrow") == true } }
        val up = stepper.first { b -> views(b).any { (it as? IconView)?.vector?.name == "KeyboardArrowUp" } }
        val down = stepper.first { b -> views(b).any { (it as? IconView)?.vector?.name == "KeyboardArrowDown" } }
        up.performClick()
        idleUntil { activity.viewModel.count.value == 2 }
        down.performClick()
        down.performClick()
        // Starting at 1, up gives 2, and two downs end at 1 rather than 0: 1 is the lower bound.
        idleUntil { activity.viewModel.count.value == 1 }
        activity.viewModel.count.value = 9
        // Setting the count to 9 disables the up button, so 9 is the upper bound.
        idleUntil { !up.isEnabled }

        // The hint is an "Open" icon inside a SurfaceBox whose parent is exactly FrameLayout. The
        // class comparison does not accept subclasses. The test waits up to 8 s for the hint to go
        // away.
        val hint = { views().any { (it as? IconView)?.vector?.name == "Open" && it.parent is SurfaceBox && (it.parent.parent as View).javaClass == android.widget.FrameLayout::class.java } }
        idleUntil(8_000) { !hint() }
    }

    private fun message(id: String, text: String) = ChatMessage(id, "sender", text, Date(), MessageType.Message)

    @Test
    fun spamPanelChangesTheFilter() {
        launch()
        // Panel 1 is the spam-filter panel; its slider appears once the panel has been composed.
        activity.panel.value = 1
        idleUntil { views().any { it is SeekBar } }
        // The default burst is 6 messages.
        assertTrue(texts().contains("6 messages"))
        val limiter = ChatRateLimiter.INSTANCE
        // reset clears earlier history, so the three messages from user "u" below all pass.
        limiter.reset()
        for (i in 0 until 3) assertFalse(limiter.shouldBlock("u", message("a$i", "m$i")))

        // The message burst slider down to 3: the fourth message in a burst is blocked.
        val burst = views().filterIsInstance<SeekBar>().first()
        // Progress 2 shows "3 messages": the slider value is one below the burst size.
        shadowOf(burst).onSeekBarChangeListener.onProgressChanged(burst, 2, true)
        idleUntil { texts().contains("3 messages") }
        assertEquals(3, limiter.config.messages.capacity.toInt())
        for (i in 0 until 3) assertFalse(limiter.shouldBlock("u", message("b$i", "n$i")))
        assertTrue(limiter.shouldBlock("u", message("b3", "n3")))

        // Bypass: marked, not hidden, and the count follows.
        val (enabled, bypass) = views().filterIsInstance<Switch>()
        bypass.performClick()
        idleUntil { limiter.observeOnly }
        // b4 is the fifth message in this burst, over the limit of 3. In observe-only mode it is
        // let through, and the panel counts it as marked.
        assertFalse(limiter.shouldBlock("u", message("b4", "n4")))
        idleUntil { texts().any { it.startsWith("Bypass for debugging. 1 marked") } }

        // Reset brings back the defaults; switching the filter off lets everything through.
        val reset = views().filterIsInstance<Button>().first { it.text == "Reset" }
        assertTrue(reset.isEnabled)
        reset.performClick()
        idleUntil { texts().contains("6 messages") }
        // Reset restores limits equal to SpamLimits.DEFAULTS.
        assertEquals(SpamLimits.DEFAULTS, SpamLimits.of(limiter.config))
        enabled.performClick()
        idleUntil { !limiter.enabled }
        // The bypass switch is given the filter's state; the filter's own switch stays usable.
        idleUntil { !bypass.isEnabled }
        assertTrue(enabled.isEnabled)
        limiter.setDebugBypass(false)
        // Bypass is cleared first, so this long repeated-character text passes only because the
        // filter is off.
        assertFalse(limiter.shouldBlock("u", message("c0", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz")))
    }

    @Test
    fun aReportedLocationGivesTheLocationChannelsItsPlaceNames() {
        // The location permission must be granted before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        val address = Address(Locale.US).apply { locality = "Paris"; adminArea = "Ile-de-France"; countryName = "France" }
        // The shadow geocoder returns this one address for any coordinates.
        shadowOf(activity.locationChannels.geocoder.geocoder).setFromLocation(listOf(address))
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.86; longitude = 2.35 })
        idleUntil { activity.locationChannels.names.isNotEmpty() }
        // names holds one list per address: locality, admin area, country.
        assertEquals(listOf(listOf("Paris", "Ile-de-France", "France")), activity.locationChannels.names)
    }

    @Test
    fun listsScreenShowsItsTwoLists() {
        launch()
        ChatRateLimiter.INSTANCE.setDebugBypass(true)
        // With bypass on, this message is recorded as marked rather than dropped, so it shows on
        // the lists screen.
        ChatRateLimiter.INSTANCE.shouldBlock("u", message("spam-1", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"))
        activity.sampler.select("u09tv")
        activity.panel.value = 2
        // The selected channel is prefixed with a check mark and a space. Other channels and
        // marked messages are indented by two spaces.
        idleUntil { texts().contains("\u2713 #u09tv") && texts().contains("  spam-1") }
        assertTrue(texts().contains("  #dr5ru"))
        assertTrue(texts().contains("Channels, then messages the spam filter marked"))
        // The lists screen has no slider.
        assertNull(views().filterIsInstance<SeekBar>().firstOrNull())
    }
}
