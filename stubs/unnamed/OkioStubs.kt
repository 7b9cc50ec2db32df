package unnamed

import java.io.IOException
import java.net.Socket
import java.util.concurrent.locks.ReentrantLock

/*
 * Stand-ins for the OkHttp and Okio internals WriterTask and PooledSegment are written against (a
 * task queue's task, a connection pool with its connections, a queue writer, async timeouts):
 * just the members called.
 */

/** A task run by a runner; runOnce gives the delay before the next run, or -1 when done. */
abstract class Task(@JvmField val name: String, @JvmField val cancelable: Boolean) {
    abstract fun runOnce(): Long
}

/** A pooled connection: its socket, its users and when it went idle. */
class Segment(@JvmField val socket: Socket?) {
    @JvmField val users = ArrayList<Any>()
    @JvmField var idleAtNanos: Long = System.nanoTime()
    @JvmField var retired = false
}

/** Runs buckets of tasks; wake tells it a bucket changed. */
class TaskRunner {
    var wakes = 0
        private set

    /**
     * Only counts the wake, while OkHttp's TaskRunner starts or notifies a thread to run the
     * bucket's tasks.
     */
    fun wake(bucket: Bucket) {
        wakes++
    }
}

/** A queue of scheduled tasks on a runner. */
class Bucket(@JvmField val runner: TaskRunner) {
    val scheduled = ArrayList<Task>()

    /** Cancels the scheduled tasks that may be cancelled; true when any was. */
    fun cancelPending(): Boolean = scheduled.removeIf { it.cancelable }
}

/** A connection pool: its connections, how long an idle one is kept, and its cleanup bucket. */
class Stream(@JvmField val keepAliveNanos: Long, @JvmField val bucket: Bucket) {
    @JvmField val segments = ArrayList<Segment>()

    /**
     * Counts the users only and ignores nowNanos. OkHttp's count also finds calls that were
     * leaked, logs them and drops them.
     */
    fun activeCount(segment: Segment, nowNanos: Long): Int = segment.users.size
}

object Closer {
    @JvmStatic
    fun closeQuietly(socket: Socket?) {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
    }
}

/** Writes queued frames one at a time. */
abstract class Writer(@JvmField val name: String) {
    var failure: Exception? = null
        private set

    @Throws(IOException::class)
    abstract fun writeNext(): Boolean

    companion object {
        @JvmStatic
        fun fail(writer: Writer, e: Exception, response: Any?, defaults: Int) {
            writer.failure = e
        }
    }
}

object FormatKt {
    @JvmStatic
    fun concat(builder: StringBuilder, a: String, b: String): String = builder.append(a).append(b).toString()

    /** Sets the node's key hash and runs its attach callback. */
    @JvmStatic
    fun updateKeyHash(hash: Int, composer: Composer, setter: NodeSetter, composer2: Composer, callback: NodeCallback) {
        NodeUpdates.set(setter, composer, hash)
        NodeUpdates.apply(composer2, callback)
    }
}

/** An async timeout's node: its timeout, or its deadline when it has one. */
open class Node {
    @JvmField var timeoutNanos: Long = 0
    @JvmField var hasDeadline = false
    @JvmField var deadlineNanoTime: Long = 0
    /** When the node was last entered, in System.nanoTime. */
    @JvmField var enteredAt: Long = 0
}

/** The queue of entered timeouts, soonest first. */
class PoolHolder {
    @JvmField var items: Array<PooledSegment?> = arrayOfNulls(8)
    @JvmField var size = 0

    fun add(segment: PooledSegment) {
        if (size == items.size) items = items.copyOf(size * 2)
        items[size++] = segment
        items.sortWith(nullsLast(compareBy { it.timeoutAt() }), 0, size)
    }

    fun remove(segment: PooledSegment) {
        val at = (0 until size).firstOrNull { items[it] === segment } ?: return
        System.arraycopy(items, at + 1, items, at, size - at - 1)
        items[--size] = null
    }
}

/** The time a timeout node runs out, in System.nanoTime. */
fun PooledSegment.timeoutAt(): Long =
    if (hasDeadline && timeoutNanos != 0L) minOf(deadlineNanoTime, enteredAt + timeoutNanos)
    else if (hasDeadline) deadlineNanoTime else enteredAt + timeoutNanos

object Objects {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    private var watchdog: Thread? = null

    /**
     * Queues an entered timeout and makes sure the watchdog runs: it marks each timeout that runs
     * out (depth 2) and calls its onReleased.
     */
    @JvmStatic
    fun enqueue(segment: PooledSegment) {
        segment.enteredAt = System.nanoTime()
        PooledSegment.segmentPool.add(segment)
        PooledSegment.poolCondition.signal()
        if (watchdog == null) {
            watchdog = Thread(::watch, "Okio Watchdog").apply { isDaemon = true; start() }
        }
    }

    private fun watch() {
        val lock: ReentrantLock = PooledSegment.poolLock
        // Loops for as long as the process runs. Okio's watchdog exits once the queue stays empty
        // past its idle timeout, and enqueue then starts a new one.
        while (true) {
            var expired: PooledSegment? = null
            lock.lock()
            try {
                val pool = PooledSegment.segmentPool
                val first = if (pool.size > 0) pool.items[0] else null
                val wait = first?.let { it.timeoutAt() - System.nanoTime() } ?: PooledSegment.MAX_SEGMENT_IDLE_NANOS
                if (first != null && wait <= 0) {
                    pool.remove(first)
                    first.depth = 2
                    expired = first
                } else {
                    PooledSegment.poolCondition.awaitNanos(wait)
                }
            } finally {
                lock.unlock()
            }
            expired?.onReleased()
        }
    }
}
