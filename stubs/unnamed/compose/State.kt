/*
 * Reads are recorded only inside StateObservation.observe on the same thread, and writes call
 * listeners at once, unlike Compose, which notifies observers when a snapshot is applied.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-in for Compose's snapshot state: reads are recorded for whoever observes (a composition
 * or a Canvas view), and writes tell the observers. Animated values tick once a frame while read.
 */

abstract class ObservableState {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    protected fun read() {
        StateObservation.recordRead(this)
    }

    protected fun changed() {
        listeners.forEach { it() }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}

object StateObservation {
    private val current = ThreadLocal<MutableSet<ObservableState>?>()

    fun <T> observe(reads: MutableSet<ObservableState>, block: () -> T): T {
        val previous = current.get()
        current.set(reads)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    fun recordRead(state: ObservableState) {
        current.get()?.add(state)
    }

    /** Runs on the main thread: at once when already there. */
    fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }
}

/** Something read as a value. */
interface ObservableValue {
    val value: Any?
}

/** A mutable observable value: reading records it, writing a different value tells the observers. */
open class ValueCell<T>(initial: T) : ObservableState() {
    private var current = initial

    open var value: T
        get() {
            read()
            return current
        }
        set(v) {
            if (v != current) {
                current = v
                changed()
            }
        }
}

/** A mutable state (Compose's MutableState). */
class SnapshotMutableState(initial: Any?) : ValueCell<Any?>(initial), ObservableValue

/** A mutable float state; h and i are its getter and setter. */
open class FloatCell(initial: Float) : ValueCell<Float>(initial) {
    fun h(): Float = value

    fun i(v: Float) {
        value = v
    }

    fun floatValue(): Float = value
}

/** A mutable double state. */
class DoubleCell(initial: Double) : ValueCell<Double>(initial) {
    fun doubleValue(): Double = value
}

/** A float that an animation moves (Compose's animated float State). */
interface AnimatedFloatState : ObservableValue

/** A float moving forever between two values (an infinite transition's animated value). */
class InfiniteFloatState(private val from: Float, private val to: Float, private val spec: RepeatSpec) : ObservableState(), AnimatedFloatState {
    private val startNanos = System.nanoTime()

    override val value: Any
        get() {
            read()
            FrameTicker.keepTicking(this)
            val duration = spec.durationMillis * 1_000_000L
            val elapsed = System.nanoTime() - startNanos
            val cycle = elapsed / duration
            // The fraction is linear with no easing, unlike Compose's tween, whose default easing
            // is FastOutSlowIn, and frames come from a 16 ms Handler delay rather than a frame
            // clock.
            var fraction = (elapsed % duration).toFloat() / duration
            if (spec.mode == RepeatMode.Reverse && cycle % 2 == 1L) fraction = 1f - fraction
            return from + (to - from) * fraction
        }

    fun tick() = changed()
}

/** Calls tick on the animated values read in the last frame, once a frame. */
object FrameTicker {
    private val active = LinkedHashSet<InfiniteFloatState>()
    private var scheduled = false

    fun keepTicking(state: InfiniteFloatState) = StateObservation.onMain {
        active.add(state)
        if (!scheduled) {
            scheduled = true
            Handler(Looper.getMainLooper()).postDelayed({
                scheduled = false
                val ticking = ArrayList(active)
                active.clear()
                ticking.forEach { it.tick() }
            }, 16)
        }
    }
}

/** A float state (Compose's MutableFloatState) that is also a speed or pressure. */
class Velocity(initial: Float) : FloatCell(initial)
