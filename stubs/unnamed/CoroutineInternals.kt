package unnamed

import kotlin.coroutines.Continuation

/*
 * Stand-ins for the kotlinx-coroutines internals runUndispatched is written against: the
 * coroutine being started (its result states), failures, dispatch exceptions and timeouts.
 */

/** A completed-with-failure state. */
class CompletedExceptionally(@JvmField val cause: Throwable, val handled: Boolean)

/** A failure of a dispatcher. */
class DispatchException(cause: Throwable) : RuntimeException(cause)

/** A timeout of a coroutine. */
class TimeoutCancellationException(message: String, @JvmField val coroutine: Any?) : java.util.concurrent.CancellationException(message)

object JobSupport {
    /** The state of a coroutine still waiting for its children. */
    @JvmField val COMPLETING_WAITING_CHILDREN = Any()

    /** The value of a completed state. */
    @JvmStatic fun unboxState(state: Any?): Any? = state
}

object Undispatched {
    /** Starts the block with the receiver, undispatched: its result, or the suspended marker. */
    @JvmStatic
    fun startCoroutineUninterceptedOrReturn(block: (Any?, Any?) -> Any?, receiver: Any?, completion: Any?): Any? = frameCall(completion) { callFrame(block, receiver) }
}

/**
 * A coroutine started undispatched: makeCompletingOnce offers a result (a value or a
 * CompletedExceptionally) and gives its state, completeExceptionally records a failure,
 * afterCompletionUndispatched is called once it completed.
 */
open class ScopeCoroutine(private val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context get() = completion.context
    var state: Any? = null
        private set
    var completed = false
        private set

    override fun resumeWith(result: Result<Any?>) {
        completion.resumeWith(result)
    }

    fun completeExceptionally(failure: CompletedExceptionally) {
        state = failure
    }

    private var timedOut = false

    /** The coroutine's own timeout fires: its state becomes a timeout of this coroutine. */
    fun timeOut() {
        timedOut = true
    }

    /**
     * Unlike kotlin-coroutines, this never returns COMPLETING_WAITING_CHILDREN and never refuses a
     * second call. The state is always the result, or a timeout failure once timeOut ran, and a
     * later call overwrites it.
     */
    fun makeCompletingOnce(result: Any?): Any? {
        state = if (timedOut) CompletedExceptionally(TimeoutCancellationException("Timed out waiting", this), false) else result
        return state
    }

    fun afterCompletionUndispatched() {
        completed = true
    }
}
