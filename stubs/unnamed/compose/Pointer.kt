/*
 * A gesture gets the view's next event on each await, whatever pass it asks for. The helpers
 * derive first downs, centroids, moves and release velocity from each change's packed current and
 * previous positions. Velocity is sampled per axis into a ring of 20 slots.
 */
package unnamed

import kotlinx.coroutines.channels.Channel

/*
 * Stand-ins for Compose's pointer input under short names (the await-pointer-event scope, pointer
 * changes and events, first down, centroids, velocity tracking): touches from the view arrive as
 * PointerEvents on a channel.
 */

/** One pointer in an event: b its uptime, c its position (packed), d whether it is pressed. */
class PointerChange(
    @JvmField val id: Long,
    @JvmField val b: Long,
    @JvmField val c: Long,
    @JvmField val d: Boolean,
    @JvmField val previousPosition: Long,
    @JvmField val previousPressed: Boolean
) {
    var consumed = false
        private set

    fun a() {
        consumed = true
    }
}

class PointerEvent(@JvmField val a: List<PointerChange>)

/** The event pass; only the main one is delivered here. */
enum class cn3 { Initial, Main, Final }

class ViewConfig(private val touchSlop: Float) {
    fun f(): Float = touchSlop
}

class PointerSize(@JvmField val C: Long)

/** The scope a gesture awaits its pointer events in. */
class ll4(private val events: Channel<PointerEvent>, private val config: ViewConfig, @JvmField val e: PointerSize) {
    suspend fun c(pass: cn3): PointerEvent = events.receive()

    fun f(): ViewConfig = config
}

/** Where a pointer input handler runs: each awaitPointerEventScope reads the next events. */
class PointerInputScope(private val events: Channel<PointerEvent>, private val config: ViewConfig, private val size: () -> Long) {
    suspend fun <R> awaitPointerEventScope(block: suspend ll4.() -> R): R = ll4(events, config, PointerSize(size())).block()
}

object un4 {
    /** Waits for a pointer to go down. */
    suspend fun b(scope: ll4): PointerChange {
        while (true) {
            val event = scope.c(cn3.Main)
            // A down that is already consumed still counts here. Compose's awaitFirstDown by
            // default waits for an unconsumed one.
            event.a.firstOrNull { it.d && !it.previousPressed }?.let { return it }
        }
    }
}

object ux5 {
    /**
     * The centroid of the pointers pressed both before and in this event, at their positions now
     * or before: a finger going down or up moves nothing by itself.
     */
    @JvmStatic
    fun b(event: PointerEvent, current: Boolean): Long {
        val points = event.a.filter { it.d && it.previousPressed }
        if (points.isEmpty()) return Offset.Unspecified
        val positions = points.map { if (current) it.c else it.previousPosition }
        return Offset.pack(positions.map { Offset.x(it) }.average().toFloat(), positions.map { Offset.y(it) }.average().toFloat())
    }

    /** Those pointers' mean distance from their centroid: 0 for fewer than two. */
    @JvmStatic
    fun f(event: PointerEvent, current: Boolean): Float {
        val points = event.a.filter { it.d && it.previousPressed }
        if (points.size < 2) return 0f
        val centroid = b(event, current)
        return points.map { Offset.getDistance(Offset.minus(if (current) it.c else it.previousPosition, centroid)) }.average().toFloat()
    }
}

/**
 * ignoreConsumed is ignored here, so a consumed change still gives its move. Compose's
 * positionChange gives zero for a consumed change.
 */
object pg6 {
    /** How far the pointer moved in this event. */
    @JvmStatic
    fun g(change: PointerChange, ignoreConsumed: Boolean): Long = Offset.minus(change.c, change.previousPosition)
}

object pt {
    @JvmStatic
    fun s(array: Array<Any?>, value: Any?) = java.util.Arrays.fill(array, value)
}

/** One axis of a velocity tracker: d the recent (time, value) samples, e the next slot. */
class b45 {
    @JvmField val d = arrayOfNulls<Any?>(20)
    @JvmField var e = 0

    fun add(time: Long, value: Float) {
        d[e] = longArrayOf(time, value.toRawBits().toLong())
        e = (e + 1) % d.size
    }

    /**
     * Least-squares slope of the samples in the 100 ms before now, in units a second: none when
     * the last one is over 40 ms old, as the pointer has stopped.
     */
    fun velocity(now: Long): Float {
        val samples = d.filterNotNull().map { it as LongArray }
        val newest = samples.maxOfOrNull { it[0] } ?: return 0f
        if (now - newest > 40) return 0f
        val recent = samples.filter { now - it[0] <= 100 }
        if (recent.size < 2) return 0f
        val ts = recent.map { (it[0] - now) / 1000.0 }
        val vs = recent.map { Float.fromBits(it[1].toInt()).toDouble() }
        val mt = ts.average()
        val mv = vs.average()
        val den = ts.sumOf { (it - mt) * (it - mt) }
        return if (den == 0.0) 0f else (ts.indices.sumOf { (ts[it] - mt) * (vs[it] - mv) } / den).toFloat()
    }
}

/** A 2D velocity tracker: b and c its axes, a the last time added. */
class v31 {
    @JvmField val b = b45()
    @JvmField val c = b45()
    @JvmField var a = 0L

    fun d(time: Long, position: Long) {
        a = time
        b.add(time, Offset.x(position))
        c.add(time, Offset.y(position))
    }
}

/** A velocity tracker over v31. */
class er4(samples: Int) {
    @JvmField val b: Any = v31()

    /** The velocity at release, now (packed px a second), each axis capped by the maximum. */
    fun a(maximum: Long): Long {
        val tracker = b as v31
        val now = android.os.SystemClock.uptimeMillis()
        val vx = tracker.b.velocity(now).coerceIn(-Offset.x(maximum), Offset.x(maximum))
        val vy = tracker.c.velocity(now).coerceIn(-Offset.y(maximum), Offset.y(maximum))
        return Offset.pack(vx, vy)
    }
}

object xz5 {
    @JvmStatic fun a(x: Float, y: Float): Long = Offset.pack(x, y)
}

object z35 {
    @JvmStatic fun b(velocity: Long): Float = Offset.x(velocity)
    @JvmStatic fun c(velocity: Long): Float = Offset.y(velocity)
}

/** Text sizes in sp, packed as float bits. */
object TextUnits {
    @JvmStatic fun sp(sp: Double): Long = sp.toFloat().toRawBits().toLong()
    @JvmStatic fun sp(sp: Int): Long = sp.toFloat().toRawBits().toLong()
    fun value(textUnit: Long): Float = Float.fromBits(textUnit.toInt())
}

/** Cancels a job (Job.cancel under its short name). */
fun kotlinx.coroutines.Job.d(cause: java.util.concurrent.CancellationException?) = cancel(cause as? kotlinx.coroutines.CancellationException)
