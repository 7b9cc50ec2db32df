/*
 * Boots the app's main screen against a local relay loaded with events, runs it for a set real
 * time while drawing each frame, then prints the view tree, the monitor's numbers and, when a
 * location was given, the location channel names, and saves the last frame as a PNG. Everything is
 * driven by system properties read once at the start of the single test. The relay must be filled
 * and the location permission granted before the activity is built. The place is then set on the
 * geocoder and the location is reported after setup.
 */
package unnamed

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alritix.android.nostr.EventSigner
import com.alritix.android.nostr.LocalRelay
import com.alritix.android.nostr.NostrRelayManager
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: runs MainActivity under Robolectric in a phone-sized window (411x891 dp) against the
 * local relay, keeps the main looper running for start.seconds, prints the view tree and writes
 * the window to start.png. It asserts nothing. Events: the lines of the file in start.events (see
 * LocalRelay.main), or a few samples; start.panel 1 opens the spam filter panel, 2 the lists;
 * start.location (lat,lon) grants the location permission and reports that location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        // Only the start's steps move the looper's clock: Robolectric's Choreographer would add its
        // own frame delay each time the window is drawn.
        ShadowChoreographer.setPaused(true)
        // relay.start() returns the value put under NostrRelayManager.RELAY_OVERRIDE; it is set
        // before buildActivity, so anything read during setup already sees it.
        val relay = LocalRelay()
        System.setProperty(NostrRelayManager.RELAY_OVERRIDE, relay.start())
        val lines = System.getProperty("start.events")?.let { File(it).readLines() } ?: SAMPLE_EVENTS
        // Blank lines and lines starting with # are skipped. Each remaining line goes through
        // EventSigner.parseLine, so a malformed line fails the run before any UI exists.
        lines.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { relay.publish(EventSigner.parseLine(it)) }
        // For example "48.86, 2.35" gives [48.86, 2.35]. A non-numeric part throws here, and a
        // single value fails later at location[1].
        val location = System.getProperty("start.location")?.split(",")?.map { it.trim().toDouble() }
        // The permission is granted before setup so the activity already holds it when it is
        // created.
        if (location != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val window = activity.window.decorView
        // The panel is set only after setup, on the live activity; a non-numeric value throws.
        System.getProperty("start.panel")?.let { activity.panel.value = it.toInt() }
        if (location != null) {
            // Robolectric's geocoder answers with the place that start.place names, as the platform's service would.
            val place = (System.getProperty("start.place") ?: "").split(",").map { it.trim() }
            val address = Address(Locale.US).apply { locality = place.getOrNull(0); adminArea = place.getOrNull(1); countryName = place.getOrNull(2) }
            if (place.any { it.isNotEmpty() }) shadowOf(activity.locationChannels.geocoder.geocoder).setFromLocation(listOf(address))
            shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = location[0]; longitude = location[1] })
        }
        // One frame of looper time runs before the window's size is read; Bitmap.createBitmap
        // throws if the width or height is still zero.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        // The window is drawn each frame, as a display would.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The loop is bounded by wall-clock time (6 s by default), but each pass moves the
        // looper's clock by exactly 16 ms. The app's time therefore depends on how many passes
        // fit, not on the real seconds.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "6").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            window.draw(Canvas(bitmap))
            Thread.sleep(4)
        }
        println("== Screen of ${activity.javaClass.simpleName} (${window.width}x${window.height})")
        print(window, 0)
        val snapshot = activity.monitor.snapshot.value
        println("== Monitor: ${activity.monitor.status.value}, ${snapshot.channels.size} channels, ${snapshot.totalOnline} online, ${snapshot.activeChats} active chats")
        snapshot.channels.forEach { println("   ${it.geohash}: ${it.people} people, ${it.messages} messages/h, ${it.online} online") }
        if (location != null) println("== Location channels: ${activity.locationChannels.names}")
        // The window is drawn once more after printing, so the PNG shows the same final state the
        // printout reports.
        window.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        png.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Window written to ${png.absolutePath}")
        // The activity is torn down before the relay closes, so its connections end while the
        // relay still answers.
        controller.pause().stop().destroy()
        relay.close()
    }

    /**
     * Walks the tree depth-first with each parent before its children, indenting two spaces per
     * level. Text is shown only for TextViews, and a description only when one is set.
     */
    private fun print(view: View, depth: Int) {
        val text = (view as? TextView)?.text?.let { " text=\"$it\"" } ?: ""
        val description = view.contentDescription?.let { " description=\"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + " ${view.width}x${view.height}" + text + description)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }

    companion object {
        /**
         * These lines are used only when start.events is not set, in the same line format that
         * EventSigner.parseLine reads from the file.
         */
        val SAMPLE_EVENTS = listOf(
            "alice 20000 u09tv bonjour from Paris", "bob 20000 u09tv salut", "carol 20001 u09tv",
            "dave 20001 u09tv", "erin 20000 dr5ru hello from New York", "frank 20001 dr5ru",
            "grace 20000 xn76u konnichiwa", "heidi 20000 xn76u", "ivan 20000 xn76u", "judy 20001 xn76u",
            "mallet 20001 9q8yy", "niaj 20000 r3gx2 g'day", "olivia 20001 kzf0t"
        )
    }
}
