/*
 * Drives the globe home screen in Robolectric and checks what it draws and how it answers touch.
 * The screen tests point NostrRelayManager at a LocalRelay through a system property, publish
 * signed events tagged with a geohash and launch MainActivity. They then step frames by idling the
 * main looper and drawing the compose view into a bitmap whose pixels are sampled. The other tests
 * call the drawing pieces directly: clipping and projection, the bubble renderer, and
 * FrameQualityTracker fed by a scripted clock.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.alritix.android.nostr.EventSigner
import com.alritix.android.nostr.Geohash
import com.alritix.android.nostr.GeohashChannelActivity
import com.alritix.android.nostr.LocalRelay
import com.alritix.android.nostr.NostrRelayManager
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GlobeScreenTest {
    private val relay = LocalRelay()
    /**
     * Kept so tearDown can take a launched activity down; null when none was launched or a test
     * has already destroyed it.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy before the relay closes and the
        // override is cleared.
        controller?.pause()?.stop()?.destroy()
        relay.close()
        System.clearProperty(NostrRelayManager.RELAY_OVERRIDE)
    }

    private fun launch(): MainActivity {
        // The override is set before the activity is built, since setup takes it through create,
        // start and resume.
        System.setProperty(NostrRelayManager.RELAY_OVERRIDE, relay.start())
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    private lateinit var frame: Bitmap

    /** Runs frames (looper time and a draw of the screen) until the condition holds. */
    private fun frames(activity: MainActivity, what: String, millis: Long = 15_000, until: () -> Boolean = { false }) {
        val view = activity.composeView
        // Allocated once, at the laid-out view's size on the first call, and reused by later calls
        // and by the pixel checks.
        if (!::frame.isInitialized) frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val end = System.currentTimeMillis() + millis
        // Each pass is one frame: 16 ms of looper time, a draw into frame, and 2 ms of real time
        // for work on other threads.
        while (!until()) {
            if (System.currentTimeMillis() > end) {
                // An empty what makes the loop a fixed run of millis: the timeout ends it without
                // failing.
                assertTrue("timed out: $what", what.isEmpty())
                return
            }
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            view.draw(Canvas(frame))
            Thread.sleep(2)
        }
    }

    private fun screenPoint(activity: MainActivity, lat: Double, lon: Double): Pair<Float, Float> {
        val s = activity.sampler
        // The projected x and y are scaled by the radius and offset from the view centre to give
        // pixels.
        val p = GlobeProjection.project(lat, lon, s.latitude.value, s.longitude.value)
        return Pair(activity.composeView.width / 2f + p.x * s.radius(), activity.composeView.height / 2f + p.y * s.radius())
    }

    /**
     * Each colour channel must be within 40 of the expected one; alpha is not compared.
     */
    private fun near(color: Int, expected: Int) =
        Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40 && Math.abs(Color.blue(color) - Color.blue(expected)) < 40

    @Test
    fun theHomeScreenShowsTheGlobeAndABubbleForALiveCell() {
        val now = System.currentTimeMillis() / 1000
        // Two signed events in the same cell from different authors; the second has empty content.
        relay.publish(EventSigner.sign("alice", 20000, listOf(listOf("g", "u09tv")), "bonjour", now))
        relay.publish(EventSigner.sign("bob", 20001, listOf(listOf("g", "u09tv")), "", now))
        val activity = launch()
        // Waits for the monitor to report the cell, then runs 600 ms more before any pixel is
        // read.
        frames(activity, "the cell", until = { activity.monitor.snapshot.value.channel("u09tv") != null })
        frames(activity, "", 600)
        val composed = activity.composeView.getChildAt(0) as ViewGroup
        assertEquals(4, composed.childCount)
        val cx = frame.width / 2
        val cy = frame.height / 2
        // The corner pixel must match the first colour, and some pixel 30 px below the centre,
        // within 60 px either side in steps of 4, must match the second.
        assertTrue(near(frame.getPixel(2, 2), 0xFF05070F.toInt()))
        assertTrue((cx - 60..cx + 60 step 4).any { near(frame.getPixel(it, cy + 30), 0xFF0E2A47.toInt()) })
        val (lat, lon) = Geohash.center("u09tv")
        val (bx, by) = screenPoint(activity, lat, lon)
        // Searches a square reaching 5 dp either side of the cell's projected centre for the third
        // colour.
        val radius = (5 * activity.resources.displayMetrics.density).toInt()
        val fill = (-radius..radius).flatMap { dx -> (-radius..radius).map { dy -> frame.getPixel(bx.toInt() + dx, by.toInt() + dy) } }
        assertTrue(fill.any { near(it, 0xFF4FC3F7.toInt()) })
    }

    /** Pixels of the reference lines over the ocean (their colour at 40% over it). */
    private fun linePixels() = (0 until frame.width).sumOf { x ->
        (0 until frame.height).count { y -> frame.getPixel(x, y).let { Math.abs(Color.red(it) - 0x41) < 8 && Math.abs(Color.green(it) - 0x61) < 8 && Math.abs(Color.blue(it) - 0x81) < 8 } }
    }

    private fun touch(activity: MainActivity, action: Int, x: Float, y: Float, downTime: Long, at: Long) {
        // Touches go to the second child of the composed root.
        val globe = (activity.composeView.getChildAt(0) as ViewGroup).getChildAt(1)
        val event = MotionEvent.obtain(downTime, at, action, x, y, 0)
        globe.dispatchTouchEvent(event)
        event.recycle()
        // One millisecond of looper time lets posted gesture work run before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
    }

    private fun tap(activity: MainActivity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, x, y, t, t)
        // A tap is a down and an up at one point, 50 ms apart.
        touch(activity, MotionEvent.ACTION_UP, x, y, t, t + 50)
    }

    @Test
    fun gestures() {
        val now = System.currentTimeMillis() / 1000
        relay.publish(EventSigner.sign("alice", 20000, listOf(listOf("g", "u09tv")), "bonjour", now))
        val activity = launch()
        val s = activity.sampler
        frames(activity, "the bubble", until = { activity.monitor.snapshot.value.channels.isNotEmpty() })
        frames(activity, "", 500)

        // A tap on a bubble selects its channel.
        val (lat, lon) = Geohash.center("u09tv")
        val (bx, by) = screenPoint(activity, lat, lon)
        tap(activity, bx, by)
        frames(activity, "selection", until = { s.selectedGeohash() == "u09tv" })

        // A tap elsewhere flies the globe there.
        val w = activity.composeView.width / 2f
        val h = activity.composeView.height / 2f
        // The 400 ms gap keeps this tap apart from the earlier one, unlike the two taps of the
        // double tap below.
        SystemClock.sleep(400)
        // Half a radius right of centre: the flight turns the globe to a longitude above 20
        // without zooming.
        tap(activity, w + s.radius() * 0.5f, h)
        frames(activity, "flight", until = { s.longitude.value > 20.0 && s.animating.value == false })
        assertEquals(1f, s.zoom.value, 1e-3f)
        // Once the flight ends the globe is drawn in full again, reference lines included.
        frames(activity, "", 100)
        assertTrue(linePixels() > 50)

        // A double tap zooms in there.
        SystemClock.sleep(400)
        tap(activity, w, h)
        tap(activity, w, h)
        frames(activity, "zoom", until = { s.zoom.value > 1.8f && s.animating.value == false })
        assertEquals(1.9f, s.zoom.value, 0.01f)

        // A quick drag flings and slows down; a slow one does not.
        val before = s.longitude.value
        var t = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, w, h, t, t)
        // Five 30 px steps 10 ms apart: 150 px in 50 ms, or 3 px/ms.
        for (i in 1..5) touch(activity, MotionEvent.ACTION_MOVE, w - i * 30f, h, t, t + i * 10L)
        touch(activity, MotionEvent.ACTION_UP, w - 150f, h, t, t + 60)
        assertTrue(s.flinging.value == true)
        val afterDrag = s.longitude.value
        // A leftward drag raises the longitude.
        assertTrue(afterDrag > before)
        frames(activity, "fling end", until = { s.flinging.value == false })
        // The fling keeps turning the globe more than a degree after the finger lifts.
        assertTrue(Math.abs(s.longitude.value - afterDrag) > 1.0)

        SystemClock.sleep(400)
        t = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, w, h, t, t)
        // Five 8 px steps 100 ms apart: 40 px in 500 ms, or 0.08 px/ms, which is too slow to
        // fling.
        for (i in 1..5) touch(activity, MotionEvent.ACTION_MOVE, w - i * 8f, h, t, t + i * 100L)
        touch(activity, MotionEvent.ACTION_UP, w - 40f, h, t, t + 600)
        assertFalse(s.flinging.value == true)

        // Nor does a quick drag held still before it is lifted.
        t = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, w, h, t, t)
        for (i in 1..5) touch(activity, MotionEvent.ACTION_MOVE, w - i * 30f, h, t, t + i * 10L)
        // The lift comes 400 ms after the last move, and the clock is advanced to match.
        SystemClock.sleep(400)
        touch(activity, MotionEvent.ACTION_UP, w - 150f, h, t, t + 450)
        assertFalse(s.flinging.value == true)
    }

    private fun twoFingers(activity: MainActivity, action: Int, down: Long, at: Long, x0: Float, x1: Float, y: Float) {
        val globe = (activity.composeView.getChildAt(0) as ViewGroup).getChildAt(1)
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = x0; this.y = y }, MotionEvent.PointerCoords().apply { x = x1; this.y = y })
        // A two-pointer event with precision 1 and zero meta state, buttons, device, edge flags,
        // source and flags.
        val event = MotionEvent.obtain(down, at, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        globe.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aPinchZoomsWithoutPanning() {
        val activity = launch()
        frames(activity, "", 300)
        val s = activity.sampler
        val centre = Pair(s.latitude.value, s.longitude.value)
        val w = activity.composeView.width / 2f
        val h = activity.composeView.height / 2f
        val t = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, w - 50f, h, t, t)
        // The second finger goes down at pointer index 1, 100 px from the first.
        twoFingers(activity, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 10, w - 50f, w + 50f, h)
        twoFingers(activity, MotionEvent.ACTION_MOVE, t, t + 20, w - 100f, w + 100f, h)
        // Spreading the fingers from 100 px to 200 px apart doubles the zoom, and their midpoint
        // stays at the centre.
        assertEquals(2f, s.zoom.value, 0.01f)
        // The first finger lifts first.
        twoFingers(activity, MotionEvent.ACTION_POINTER_UP, t, t + 30, w - 100f, w + 100f, h)
        touch(activity, MotionEvent.ACTION_UP, w + 100f, h, t, t + 40)
        frames(activity, "", 100)
        assertEquals(2f, s.zoom.value, 0.01f)
        assertFalse(s.flinging.value == true)
        // A finger going down or lifting alone moves nothing.
        assertEquals(centre, Pair(s.latitude.value, s.longitude.value))
    }

    @Test
    fun leavingTheScreenStopsTheMonitorAndDisposesTheComposition() {
        val activity = launch()
        // The test destroys the activity itself, then clears controller so tearDown does not
        // destroy it again.
        controller!!.pause().stop().destroy()
        controller = null
        assertTrue(activity.composeView.disposed)
        // No relay statuses remain once the screen is gone.
        assertTrue(NostrRelayManager.getInstance(activity).getRelayStatuses().isEmpty())
    }

    @Test
    fun clippingAndProjection() {
        // The point (0.3, 0.4) with its flag false lies 0.5 from the centre and is pushed out to
        // the rim along its direction: (0.6, 0.8) × 100 from (200, 200) gives (260, 280).
        val rim = CompassRenderer.buildClippedOutline(arrayListOf<Any>(ProjectedPoint(0.3f, 0.4f, false)), 200f, 200f, 100f)
        assertEquals(Pair(260f, 280f), rim[0])
        val arc = ArrayList<Any?>()
        CompassRenderer.addArc(arc, 0f, 1f, 0f, 0f, (Math.PI / 2).toFloat())
        assertEquals(38, arc.size)

        val clip = Rect(2f, -5f, 8f, 5f)
        // The horizontal segment from x 0 to 10 is cut to the rect's x range, 2 to 8; the one at y
        // 10 lies outside the y range of -5 to 5 and gives null.
        val clipped = CompassRenderer.clipSegment(0f, 0f, 10f, 0f, clip)!!
        assertEquals(Pair(Pair(2f, 0f), Pair(8f, 0f)), clipped)
        assertNull(CompassRenderer.clipSegment(0f, 10f, 10f, 10f, clip))

        val square = listOf(Pair(0f, 0f), Pair(10f, 0f), Pair(10f, 10f), Pair(0f, 10f))
        // Edge 1 of this rect acts as x ≤ 5, so the 10-wide square keeps its left half, with new
        // corners at x 5.
        val half = CompassRenderer.clipPolygonEdge(square, EdgeInside(Rect(-1f, -1f, 5f, 20f), 1), EdgeIntersect(Rect(-1f, -1f, 5f, 20f), 1))
        assertEquals(listOf(Pair(0f, 0f), Pair(5f, 0f), Pair(5f, 10f), Pair(0f, 10f)), half)

        // A run ends where it crosses the rim, and a long jump starts a new run.
        val line = arrayListOf<Any>(ProjectedPoint(0f, 0f, true), ProjectedPoint(0.5f, 0f, true), ProjectedPoint(2f, 0f, false))
        // The last point is off the disc, so the run stops where the segment from 0.5 to 2 crosses
        // radius 1.
        val runs = CompassRenderer.splitVisibleSegments(line, false)
        assertEquals(1, runs.size)
        assertEquals(1f, (((runs[0] as List<*>).last() as Pair<*, *>).first as Float), 1e-3f)
        val jump = arrayListOf<Any>(ProjectedPoint(0f, 0f, true), ProjectedPoint(0.2f, 0f, true), ProjectedPoint(-0.9f, 0.9f, true))
        // The step from (0.2, 0) to (-0.9, 0.9) is long enough to start a second run.
        assertEquals(2, CompassRenderer.splitVisibleSegments(jump, false).size)

        val p = GlobeProjection.project(48.86, 2.35, 20.0, 10.0)
        // unproject takes the centre as longitude then latitude, the reverse of project, and
        // recovers the point to within 1e-3 degrees.
        val back = MapProjection.unproject(p.x, p.y, 10f, 20f)!!
        assertEquals(48.86, back.first, 1e-3)
        assertEquals(2.35, back.second, 1e-3)
        val out = FloatArray(3)
        val paris = City("Paris", 48.86f, 2.35f, 1, true, true)
        assertEquals(paris, City("Paris", 48.86f, 2.35f, 1, true, true))
        // SphereProjection takes the centre in radians and maps the city's projectionTerms to the
        // same x, y and depth.
        SphereProjection(Math.toRadians(20.0), Math.toRadians(10.0)).project(paris.projectionTerms, 0, out, 0)
        assertEquals(p.x, out[0], 1e-4f)
        assertEquals(p.y, out[1], 1e-4f)
        assertEquals(p.depth, out[2], 1e-4f)
        // (0.9, 0.9) lies about 1.27 from the centre, outside the unit disc, so there is no point
        // to return.
        assertNull(MapProjection.unproject(0.9f, 0.9f, 0f, 0f))
    }

    private fun channel(geohash: String, people: Int, messages: Int): GeohashChannelActivity {
        val (lat, lon) = Geohash.center(geohash)
        // Placed at the cell's centre with the given people and message counts and a timestamp of
        // now in seconds.
        return GeohashChannelActivity(geohash, lat, lon, people, 1, messages, people, System.currentTimeMillis() / 1000)
    }

    @Test
    fun bubblesMergeAppearAndLeave() {
        val viewport = Sampler().apply { setSize(400, 400); latitude.value = 48.0; longitude.value = 2.0; zoom.value = 4f; invalidate() }
        val bubbles = BubbleStateHolder()
        val store = AnimationStore(1f)
        val palette = BubblePalette(1L, 2L, 3L, 4L, 5L, 6L)
        val density = object : ScreenDensity {
            override fun density() = 2f
            override fun fontScale() = 1f
        }
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // A new renderer is built on each call over the same bubbles and store, so their state
        // carries from one draw to the next.
        fun draw(channels: List<GeohashChannelActivity>) =
            GeohashBubbleRenderer(viewport, channels, density, bubbles, store, palette, android.graphics.Paint(), null, android.graphics.Typeface.DEFAULT, InfiniteFloatState(0f, 1f, RepeatSpec(1000, RepeatMode.Restart)))
                .invoke(DrawingScope(Canvas(bitmap), 400f, 400f))

        // Two cells in Paris merge; Sydney is on the far side and Berlin stands apart.
        draw(listOf(channel("u09tv", 4, 2), channel("u09tw", 3, 0), channel("u33db", 2, 1), channel("r3gx2", 5, 5)))
        assertEquals(2, bubbles.bubbles.size)
        val paris = bubbles.bubbles.first { it.activities.size == 2 }
        assertEquals(listOf("u09tv", "u09tw"), paris.activities.map { it.geohash })
        assertEquals(2, paris.messages)
        // Merged people come from estimateDistinctPeople over the cells, not from the sum 4 + 3;
        // messages do add up, 2 + 0.
        assertEquals(estimateDistinct(listOf(4, 3)), paris.people)
        // The store keys each drawn bubble by the geohash of its first cell.
        assertEquals(setOf("u09tv", "u33db"), store.entries.keys)
        assertTrue(store.animating)

        // A cell that goes leaves through the exit animation.
        draw(listOf(channel("u09tv", 4, 2)))
        // The dropped bubble moves to exiting and leaves entries at once.
        assertEquals(1, store.exiting.size)
        assertEquals(setOf("u09tv"), store.entries.keys)
        Thread.sleep(200)
        // After 200 ms the exit has run its course, and the next draw removes it.
        draw(listOf(channel("u09tv", 4, 2)))
        assertTrue(store.exiting.isEmpty())
        assertTrue(BubbleMetrics.radiusFor(16, true, false) > BubbleMetrics.radiusFor(1, true, false))
        assertEquals("2k", BubbleMetrics.labelFor(2500))
    }

    /**
     * Turns people counts into cells, so the expected figure comes from the same estimate the
     * merged bubble is checked against.
     */
    private fun estimateDistinct(people: List<Int>) = com.alritix.android.nostr.estimateDistinctPeople(people.map { channel("u09tv", it, 0) })

    /** A frame clock whose frames come at the given spacing (ms); monitor runs for count frames. */
    private class ScriptedClock(private val spacing: List<Float>, private val monitor: Sampler) : FrameClock {
        private var time = 0L
        private var index = 0

        override fun a(callback: (Long) -> Any?, continuation: Any?): Any? {
            // Each frame advances time by the next spacing, converted from ms to ns (25 ms is
            // 25000000); after the last one, interaction ends and the time stays where it is.
            if (index >= spacing.size) monitor.isInteracting.value = false else time += (spacing[index++] * 1e6).toLong()
            return callback(time)
        }
    }

    private fun session(tracker: FrameQualityTracker, state: SnapshotMutableState, spacing: List<Float>) {
        val monitor = Sampler().apply { isInteracting.value = true }
        // Passing the clock as the context makes the task take its frames from it.
        runBlocking(ScriptedClock(spacing, monitor) as CoroutineContext) {
            callFrame(SuspendTaskLambda(monitor, tracker, state, NoCompletion), this)
        }
        // Once the monitor stops, the session ends.
        runBlocking { callFrame(SuspendTaskLambda(monitor, tracker, state, NoCompletion), this) }
    }

    @Test
    fun renderQualitySteps() {
        val tracker = FrameQualityTracker().apply { restoreQuality = RenderQuality.FULL }
        val quality = SnapshotMutableState(null)
        val seen = ArrayList<Any?>()
        quality.addListener { seen.add(quality.value) }
        // Nine 25 ms frames and then eight 40 ms ones take quality from FULL through BALANCED down
        // to FAST; when the session ends, quality goes back to FULL and FAST is kept as the
        // restore value.
        session(tracker, quality, List(9) { 25f } + List(8) { 40f })
        assertEquals(listOf(RenderQuality.FULL, RenderQuality.BALANCED, RenderQuality.FAST), seen.distinct())
        assertEquals(RenderQuality.FULL, quality.value)
        assertEquals(RenderQuality.FAST, tracker.restoreQuality)

        val fresh = FrameQualityTracker()
        // Steady 16 ms frames leave restoreQuality at FULL.
        session(fresh, SnapshotMutableState(null), List(9) { 16f })
        assertEquals(RenderQuality.FULL, fresh.restoreQuality)
    }
}
