package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/*
 * Stand-ins for the Compose animation pieces Helpers.kt's fling helpers are written against
 * (animation state and scope, decay and tween specs, the frame loop, the scroll scope): just the
 * members called. Frames come from kotlinx-coroutines' delay, one every 16 ms.
 */

/** A scroll scope: scrolls by a delta and gives what it consumed. */
fun interface f44 {
    fun a(delta: Float): Float
}

/** An animation's state: value and velocity. */
class ul(@JvmField var value: Float, @JvmField var velocity: Float) {
    fun b(): Any = velocity
}

/** The scope of one running animation; a() cancels it. */
class sl(@JvmField var value: Float, @JvmField var velocity: Float) {
    /** The value the animation started from. */
    val initial = value
    var cancelled = false
        private set

    fun a() {
        cancelled = true
    }
}

/** A decay: velocity falls off exponentially until it is below a pixel a second. */
class u11(val friction: Float = 4.2f)

/** A tween over a duration, linear. */
class tl(val durationMillis: Int = 300)

/** What an animation left: the part of the target not consumed, and the final state. */
class ql(@JvmField val remaining: Float, @JvmField val state: ul)

object ed6 {
    /** A copy of the state; bit 1 of defaults keeps its value, bit 2 its velocity. */
    @JvmStatic
    fun b(state: ul, value: Float, velocity: Float, defaults: Int): ul =
        ul(if (defaults and 1 != 0) state.value else value, if (defaults and 2 != 0) state.velocity else velocity)
}

object eu5 {
    private const val FRAME_MS = 16L

    /** Animates a value from 0 to target over 300 ms, calling block with each frame's value. */
    @JvmStatic
    fun c(target: Float, spec: Any?, block: (Float) -> Unit, continuation: Any?, defaults: Int): Any? = frameCall(continuation) {
        val began = System.nanoTime()
        while (true) {
            delay(FRAME_MS)
            val t = ((System.nanoTime() - began) / 3e8).coerceAtMost(1.0).toFloat()
            block(target * t)
            if (t >= 1f) break
        }
        kotlin.Unit
    }

    /** Decays the state's velocity frame by frame, calling block each frame until cancelled or done. */
    suspend fun d(state: ul, spec: u11, sequential: Boolean, block: (sl) -> Unit) {
        val start = state.value
        val v0 = state.velocity
        val scope = sl(start, v0)
        var t = 0f
        while (!scope.cancelled) {
            delay(FRAME_MS)
            t += FRAME_MS / 1000f
            val decay = Math.exp((-spec.friction * t).toDouble()).toFloat()
            scope.velocity = v0 * decay
            scope.value = start + v0 / spec.friction * (1 - decay)
            state.value = scope.value
            state.velocity = scope.velocity
            block(scope)
            // Stops once the speed is below 1 per second; Compose's exponential decay stops below
            // 0.1 by default.
            if (Math.abs(scope.velocity) < 1f) break
        }
        state.velocity = if (scope.cancelled) state.velocity else 0f
    }

    /** Moves the state to target over the spec's duration, calling block each frame until cancelled. */
    suspend fun e(state: ul, target: Float, spec: tl, sequential: Boolean, block: (sl) -> Unit) {
        // Progress is linear in time, whereas Compose's tween eases with FastOutSlowInEasing by
        // default.
        val start = state.value
        val duration = maxOf(1, spec.durationMillis) / 1000f
        val speed = (target - start) / duration
        val scope = sl(start, speed)
        var t = 0f
        while (!scope.cancelled && t < duration) {
            delay(FRAME_MS)
            t = minOf(duration, t + FRAME_MS / 1000f)
            scope.value = start + speed * t
            scope.velocity = if (t < duration) speed else 0f
            state.value = scope.value
            state.velocity = scope.velocity
            block(scope)
        }
    }
}

/**
 * One animation frame of a fling: scrolls by the frame's change (kind 1 keeps the total from
 * passing limit), adds what was consumed to the total, reports it to onStep, and cancels the
 * animation when the scroll could not take it all.
 */
class bd4(
    private val limit: Float,
    private val consumedTotal: Ref.FloatRef,
    private val scrollScope: f44,
    private val onStep: (Any?) -> Any?,
    private val kind: Int
) : (sl) -> Unit {
    private var last = Float.NaN

    override fun invoke(scope: sl) {
        if (last.isNaN()) last = scope.initial
        var delta = scope.value - last
        last = scope.value
        if (kind == 1) delta = clampToTarget(consumedTotal.element + delta, limit) - consumedTotal.element
        val consumed = scrollScope.a(delta)
        consumedTotal.element += consumed
        onStep.invoke(consumed)
        if (Math.abs(delta - consumed) > 0.5f || (kind == 1 && consumedTotal.element == limit)) scope.a()
    }
}
