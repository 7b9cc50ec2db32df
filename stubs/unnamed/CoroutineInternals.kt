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

/** A suspend lambda compiled to a class of the stdlib (its own invoke is the fast path). */
interface fz

object gc2 {
    /** The state of a coroutine still waiting for its children. */
    @JvmField val b = Any()

    /** The value of a completed state. */
    @JvmStatic fun a(state: Any?): Any? = state
}

object py4 {
    /** Checks the block takes arity arguments. */
    @JvmStatic fun c(arity: Int, block: Any?) {
        require(block is Function2<*, *, *>) { "Expected a function of $arity arguments" }
    }
}

object y26 {
    /** Starts the block with the receiver, undispatched: its result, or the suspended marker. */
    @JvmStatic
    fun d(block: (Any?, Any?) -> Any?, receiver: Any?, completion: Any?): Any? = frameCall(completion) { callFrame(block, receiver) }
}

/**
 * A coroutine started undispatched: X offers a result (a value or a CompletedExceptionally) and gives its state, W
 * records a failure, n0 is called once it completed.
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

    fun W(failure: CompletedExceptionally) {
        state = failure
    }

    private var timedOut = false

    /** The coroutine's own timeout fires: its state becomes a timeout of this coroutine. */
    fun timeOut() {
        timedOut = true
    }

    fun X(result: Any?): Any? {
        state = if (timedOut) CompletedExceptionally(TimeoutCancellationException("Timed out waiting", this), false) else result
        return state
    }

    fun n0() {
        completed = true
    }
}
