/*
 * Converts between map coordinates and points on a drawn globe, and holds the globe's view. The
 * projections place the view centre at the middle of the disk, and MapProjection inverts them for
 * touches. Origin sizes a zoom-and-pan flight. Viewport changes its centre or zoom and then calls
 * invalidate before publish, as panBy and animateTo do, and it runs at most one flight at a time
 * in a scope the screen lends it.
 */
package unnamed

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A point on the visible disk: x and y in radii from the centre (y down), and its depth. */
class ProjectedPosition(@JvmField val x: Float, @JvmField val y: Float, @JvmField val depth: Float)

/** Orthographic projection of the globe around a centre. */
object GlobeProjection {
    @JvmStatic
    fun project(lat: Double, lon: Double, centerLat: Double, centerLon: Double): ProjectedPosition {
        val p = Math.toRadians(lat)
        val p0 = Math.toRadians(centerLat)
        val dl = Math.toRadians(lon - centerLon)
        // y is negated so north is up on a downward axis, and depth is positive on the near side.
        // E.g. centre (0, 0) and point (0, 90) give x 1, y 0 and depth 0, on the rim.
        val x = cos(p) * sin(dl)
        val y = -(cos(p0) * sin(p) - sin(p0) * cos(p) * cos(dl))
        val depth = sin(p0) * sin(p) + cos(p0) * cos(p) * cos(dl)
        return ProjectedPosition(x.toFloat(), y.toFloat(), depth.toFloat())
    }
}

/**
 * The same projection for points given as (sin lat, cos lat, sin lon, cos lon), around a centre
 * given in radians (rotationX the latitude, rotationY the longitude).
 */
class SphereProjection(rotationX: Double, rotationY: Double) {
    /**
     * The centre's sines and cosines are computed once, so each point needs only multiplications.
     */
    private val sinLat0 = sin(rotationX).toFloat()
    private val cosLat0 = cos(rotationX).toFloat()
    private val sinLon0 = sin(rotationY).toFloat()
    private val cosLon0 = cos(rotationY).toFloat()

    fun project(terms: FloatArray, offset: Int, out: FloatArray, outOffset: Int) {
        val sinLat = terms[offset]
        val cosLat = terms[offset + 1]
        // Angle-difference identities give the sine and cosine of (lon − lon0) from the stored
        // terms without a trig call.
        val sinDl = terms[offset + 2] * cosLon0 - terms[offset + 3] * sinLon0
        val cosDl = terms[offset + 3] * cosLon0 + terms[offset + 2] * sinLon0
        out[outOffset] = cosLat * sinDl
        out[outOffset + 1] = -(cosLat0 * sinLat - sinLat0 * cosLat * cosDl)
        out[outOffset + 2] = sinLat0 * sinLat + cosLat0 * cosLat * cosDl
    }
}

object MapProjection {
    /**
     * The (latitude, longitude) under a point of the disk given in radii from the centre, or null
     * off the globe.
     */
    @JvmStatic
    fun unproject(x: Float, y: Float, centerLon: Float, centerLat: Float): Pair<Double, Double>? {
        // Beyond one radius the point misses the globe. Note that the centre arguments come
        // longitude first, while the result comes latitude first.
        val rho = sqrt((x * x + y * y).toDouble())
        if (rho > 1.0) return null
        val p0 = Math.toRadians(centerLat.toDouble())
        // At the centre rho is 0 and the formulas below would divide by it, so the centre is
        // returned directly.
        if (rho < 1e-9) return Pair(centerLat.toDouble(), centerLon.toDouble())
        val c = asin(rho)
        val up = -y.toDouble()
        val lat = asin(cos(c) * sin(p0) + up * sin(c) * cos(p0) / rho)
        val lon = Math.toRadians(centerLon.toDouble()) + atan2(x * sin(c), rho * cos(p0) * cos(c) - up * sin(p0) * sin(c))
        var lonDeg = Math.toDegrees(lon)
        while (lonDeg > 180) lonDeg -= 360
        while (lonDeg < -180) lonDeg += 360
        return Pair(Math.toDegrees(lat), lonDeg)
    }
}

/** An animation's progress, 0 to 1. */
class Input(private val progress: Float) {
    fun getValue(): Any = progress
}

/**
 * A flight between two views (van Wijk and Nuij's smooth zoom and pan): start and end widths in
 * radians, the distance rho in radians, the offset r0, the path length S, and whether it curves.
 */
class Origin(
    @JvmField val startWidth: Double,
    @JvmField val endWidth: Double,
    @JvmField val rho: Double,
    @JvmField val offset: Double,
    @JvmField val length: Double,
    @JvmField val curved: Boolean
) {
    companion object {
        /**
         * R2 is R times R (1.414 × 1.414), so R2 * R2 below is R to the fourth power.
         */
        private const val R = 1.414
        private const val R2 = 1.9993959999999997

        fun between(w0: Double, w1: Double, distance: Double): Origin {
            // With no distance, the flight is pure zoom of length ln(w1 / w0) / R; doubling the
            // width gives about 0.49.
            if (distance < 1e-6) return Origin(w0, w1, distance, 0.0, Math.log(w1 / w0) / R, false)
            fun b(w: Double, sign: Double) = (w1 * w1 - w0 * w0 + sign * R2 * R2 * distance * distance) / (2 * w * R2 * distance)
            // r(b) is the inverse hyperbolic sine of −b, written as a logarithm.
            fun r(b: Double) = Math.log(-b + sqrt(b * b + 1))
            val r0 = r(b(w0, 1.0))
            val r1 = r(b(w1, -1.0))
            return Origin(w0, w1, distance, r0, (r1 - r0) / R, true)
        }
    }
}

enum class RenderQuality { FULL, BALANCED, FAST }

/** Frame timing for the render quality (see SuspendTaskLambda kind 2). */
class FrameQualityTracker {
    @JvmField var quality = RenderQuality.FULL
    @JvmField var restoreQuality = RenderQuality.BALANCED
    @JvmField var measuring = false
    @JvmField var downgraded = false
    @JvmField var keepDowngrade = false
    @JvmField var windowFrameSum = 0f
    @JvmField var windowFrameCount = 0
    @JvmField var sessionFrameSum = 0f
    @JvmField var sessionFrameCount = 0
}

/**
 * The globe's view: its centre, zoom and size, the selected channel, and the gesture and flight
 * state. latitude, longitude and zoom are the truth; invalidate derives the rotation from them and
 * publish the centre cells and the listeners.
 */
open class Viewport {
    /**
     * Degrees; panBy and the instant branch of animateTo clamp it to [-89, 89].
     */
    @JvmField val latitude = DoubleCell(20.0)
    @JvmField val longitude = DoubleCell(0.0)
    @JvmField val zoom = Velocity(1f)
    @JvmField val rotationX = DoubleCell(Math.toRadians(20.0))
    @JvmField val rotationY = DoubleCell(0.0)
    @JvmField val centerX = FloatCell(0f)
    /**
     * centerX holds the longitude and centerY the latitude, as publish copies them; 20 matches the
     * starting latitude.
     */
    @JvmField val centerY = FloatCell(20f)
    /** The shorter side of the view, in px; span is the same width, scale the globe radius at zoom 1. */
    @JvmField val size = FloatCell(0f)
    @JvmField val span = FloatCell(0f)
    @JvmField val scale = FloatCell(0f)
    @JvmField val selected = SnapshotMutableState(null)
    @JvmField val isInteracting = SnapshotMutableState(false)
    @JvmField val flinging = SnapshotMutableState(false)
    @JvmField val animating = SnapshotMutableState(false)
    /**
     * A running fling keeps the value it started with and stops when this changes, so a newer
     * gesture ends an older fling.
     */
    @JvmField var gestureGeneration = 0
    @JvmField var flingJob: Job? = null
    @JvmField var animationJob: Job? = null
    @JvmField var scope: CoroutineScope? = null
    val listeners = java.util.concurrent.CopyOnWriteArrayList<(Viewport) -> Unit>()

    val zoomState: Velocity get() = zoom

    fun setSize(width: Int, height: Int) {
        // E.g. a 1080 × 2340 view gives size and span 1080, and scale 453.6, the globe radius at
        // zoom 1.
        val side = minOf(width, height).toFloat()
        size.value = side
        span.value = side
        scale.value = side * 0.42f
    }

    fun radius(): Float = scale.value * zoom.value

    fun currentScale(): Float = radius()

    fun selectedGeohash(): String? = selected.value as String?

    fun select(geohash: String?) {
        selected.value = geohash
    }

    fun setFlinging(on: Boolean) {
        flinging.value = on
    }

    /** Frames are being made: by a touch, a fling or a flight. */
    fun isRunning(): Boolean = isInteracting.value == true || flinging.value == true || animating.value == true

    /**
     * GlobeDraw projects cities from these rotations but shapes from latitude and longitude, so
     * the two agree only after this runs.
     */
    fun invalidate() {
        rotationX.value = Math.toRadians(latitude.value)
        rotationY.value = Math.toRadians(longitude.value)
    }

    fun publish() {
        centerX.value = longitude.value.toFloat()
        centerY.value = latitude.value.toFloat()
        listeners.forEach { it(this) }
    }

    fun updateBounds() = invalidate()

    fun notifyChanged() = publish()

    /** Turns the globe so the content moves by (dx, dy) px. */
    fun panBy(dx: Float, dy: Float) {
        val r = radius()
        if (r <= 0f) return
        val lat = latitude.value
        // Dragging by one radius turns the globe one radian; e.g. r = 450 and dy = 45 move
        // latitude by about 5.7°.
        latitude.value = (lat + Math.toDegrees(dy / r.toDouble())).coerceIn(-89.0, 89.0)
        // Dividing by cos(latitude) widens longitude steps away from the equator, e.g. 2× at 60°;
        // the 0.2 floor caps the boost at 5×.
        var lon = longitude.value - Math.toDegrees(dx / r.toDouble()) / maxOf(0.2, cos(Math.toRadians(lat)))
        while (lon > 180) lon -= 360
        while (lon < -180) lon += 360
        longitude.value = lon
        invalidate()
        publish()
    }

    /**
     * Flies to (lat, lon), and to zoom when given, over durationMillis: GeoPathInterpolator moves
     * the view each frame.
     */
    fun animateTo(lat: Double, lon: Double, targetZoom: Float?, unused: Any?, durationMillis: Int, instant: Boolean) {
        val scope = this.scope
        val startLat = latitude.value
        val startLon = longitude.value
        val endZoom = targetZoom ?: zoom.value
        val spanPx = span.value.toDouble()
        val scalePx = scale.value.toDouble()
        // Without a scope, with an unsized view, or when asked, it jumps straight to the target
        // and notifies once.
        if (instant || scope == null || spanPx <= 0 || scalePx <= 0) {
            latitude.value = lat.coerceIn(-89.0, 89.0)
            longitude.value = lon
            zoom.value = endZoom
            invalidate()
            publish()
            return
        }
        val distance = angularDistance(startLat, startLon, lat, lon)
        // Each width is the span over the globe radius at that zoom; e.g. zoom 1 gives 1 / 0.42 ≈
        // 2.38, and zoom 2 gives half that.
        val origin = Origin.between(spanPx / (zoom.value * scalePx), spanPx / (endZoom * scalePx), distance)
        val path = GeoPathInterpolator(origin, startLat, startLon, lat, lon, this, minOf(1f, zoom.value, endZoom), 0.0, 1f, 1f)
        animationJob?.cancel()
        animating.value = true
        // Each flight takes a number, so an older flight's finally does not clear animating while
        // a newer one runs.
        val flight = ++flights
        animationJob = scope.launch {
            val start = System.nanoTime()
            try {
                while (true) {
                    // Elapsed time over durationMillis, capped at 1 so the last frame lands
                    // exactly on the target and ends the loop.
                    val t = ((System.nanoTime() - start) / 1e6 / durationMillis).coerceAtMost(1.0).toFloat()
                    // Ease in and out.
                    val eased = t * t * (3 - 2 * t)
                    path.invoke(Input(eased))
                    if (t >= 1f) break
                    frameDelay()
                }
            } finally {
                if (flight == flights) animating.value = false
            }
        }
    }

    private var flights = 0

    companion object {
        fun angularDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val p1 = Math.toRadians(lat1)
            val p2 = Math.toRadians(lat2)
            val dl = Math.toRadians(lon2 - lon1)
            // Spherical law of cosines. c is clamped because rounding can push it just past ±1,
            // where acos gives NaN. E.g. (0, 0) to (0, 90) is π/2.
            val c = sin(p1) * sin(p2) + cos(p1) * cos(p2) * cos(dl)
            return Math.acos(c.coerceIn(-1.0, 1.0))
        }
    }
}

/** The globe's state as the screen holds it (a Viewport, and the frame monitor of its quality). */
class Sampler : Viewport() {
    /** Whether frames are being made: a touch, a fling or a flight. */
    fun isInteracting(): Boolean = isRunning()
}

typealias FrameMonitor = Sampler

/** Waits one frame. */
suspend fun frameDelay() {
    // A fixed 16 ms pause, close to one frame at 60 Hz, not synced to the display.
    kotlinx.coroutines.delay(16)
}
