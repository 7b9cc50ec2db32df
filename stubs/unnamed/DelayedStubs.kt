package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/*
 * Stand-ins for the small library types DelayedTasks.kt calls into (a finalizer, offset and key
 * senders, a timeout runner's scope and context, Compose's Offset): just the members called.
 */

/** Something finalized at a timestamp. */
fun interface dg0 {
    fun m(timestamp: Long)
}

fun interface OffsetSender {
    suspend fun a(scope: CoroutineScope, offset: Offset)
}

class ga1(@JvmField val Z: OffsetSender)

class w92(val value: Long)

fun interface KeySender {
    suspend fun a(value: w92, key: Any?)
}

class xa4(@JvmField val a: KeySender)

class za4(@JvmField val q: Any?)

class zs4(@JvmField val b: CoroutineScope, @JvmField val d: CoroutineContext)

/** An offset: two floats packed into a long, x in the high half. */
class Offset(@JvmField val packed: Long) {
    override fun equals(other: Any?) = other is Offset && other.packed == packed
    override fun hashCode() = packed.hashCode()

    companion object {
        /** The packed offset of no position (both halves NaN). */
        const val Unspecified = 9205357640488583168L

        fun x(v: Long) = Float.fromBits((v shr 32).toInt())
        fun y(v: Long) = Float.fromBits((v and 0xffffffffL).toInt())
        @JvmStatic fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
        @JvmStatic fun equal(a: Long, b: Long): Boolean = a == b
        @JvmStatic fun getDistance(v: Long): Float = Math.hypot(x(v).toDouble(), y(v).toDouble()).toFloat()
        @JvmStatic fun minus(a: Long, b: Long): Long = pack(x(a) - x(b), y(a) - y(b))
        @JvmStatic fun plus(a: Long, b: Long): Long = pack(x(a) + x(b), y(a) + y(b))
    }
}
