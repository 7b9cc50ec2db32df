/*
 * Bridges a callback result into a suspended coroutine. The first of resumeWith or cancel to take
 * the lock stores its outcome and acts on the coroutine, and every later call returns early. The
 * coroutine itself is resumed or cancelled outside the lock.
 */
package unnamed

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** The state of a Continuation that has not been resumed. */
object Suspended

/** A result that is a failure. */
class FailureResult(@JvmField val exception: Throwable)

/**
 * A coroutine waiting for a callback. It is resumed once: with a FailureResult it throws that
 * failure in the coroutine, with anything else it returns that value; cancel cancels it.
 */
class Continuation(private val continuation: CancellableContinuation<Any?>) {
    private var state: Any? = Suspended

    /**
     * An unresumed holder whose coroutine is no longer active reads as null, like one that was
     * cancelled.
     */
    @Synchronized
    fun getState(): Any? = if (state === Suspended && !continuation.isActive) null else state

    fun resumeWith(result: Any?) {
        synchronized(this) {
            if (state !== Suspended) return
            state = result
        }
        if (!continuation.isActive) return
        if (result is FailureResult) continuation.resumeWithException(result.exception) else continuation.resume(result)
    }

    fun cancel(cause: Throwable?) {
        synchronized(this) {
            if (state !== Suspended) return
            state = null
        }
        continuation.cancel(cause)
    }
}
