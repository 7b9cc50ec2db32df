package unnamed

import java.util.concurrent.Future
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/*
 * Stand-ins for the stdlib and kotlinx-coroutines names the hand-written coroutine frames use
 * (continuations, the suspended marker, Unit, refs, launch, async, delay, timeouts): where a real
 * one stands behind the name it is that one, or hands on to it.
 */

typealias ResumeHandle = Continuation<Any?>
typealias TaskScope = CoroutineScope

/** The one marker a suspended call returns: the stdlib's own. */
object CoroutineSignals {
    @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

class UnitValue private constructor() {
    companion object {
        @JvmField val INSTANCE = Unit
    }
}

/** A function of two arguments. */
fun interface PairCallback {
    fun invoke(o: Any?, o1: Any?): Any?
}

/** A flow collector written as a frame: emit returns the marker when it suspends. */
interface FlowCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/** Something with a collector to emit to (none until one is attached). */
class CollectorHost(@JvmField var collector: FlowCollector? = null)

class Payload(val value: Any?)

data class PayloadEvent(val payload: Payload)

data class PayloadChange(val payload: Payload)

/** The flow a distinct-until-changed collector belongs to. */
class DistinctFlowImpl

/** The "no value yet" marker. */
object FlowSymbols {
    @JvmField val NULL = Any()
}

/** A future a coroutine waits for. */
interface PendingResult : Future<Any?>

object gj5 {
    suspend fun c(millis: Long) = delay(millis)

    /** delay for a hand-written frame: the marker while it waits, then the frame is resumed. */
    @JvmName("cFrame")
    fun c(millis: Long, continuation: Continuation<Any?>): Any? =
        frameCall(continuation) { delay(millis) }
}

/** Runs a two-argument frame function (receiver, continuation) as a suspend call. */
suspend fun callFrame(block: (Any?, Any?) -> Any?, receiver: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { block.invoke(receiver, it) }

/**
 * The start argument and the defaults mask are ignored, so every coroutine starts as with
 * CoroutineStart.DEFAULT. kotlinx-coroutines' launch honours a given start, such as LAZY.
 */
object Builders {
    /** async in the scope, with the context when one is given. */
    @JvmStatic
    fun async(scope: CoroutineScope, context: CoroutineContext?, block: (Any?, Any?) -> Any?, defaults: Int): Deferred<Any?> =
        scope.async(context ?: EmptyCoroutineContext) { callFrame(block, this) }

    /** launch in the scope, with the context when one is given. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: Any?, block: (Any?, Any?) -> Any?, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { callFrame(block, this) }
}

/** A suspend block of no arguments (a one-argument function of its continuation) as a frame function. */
class sq4(private val block: (Any?) -> Any?, private val continuation: Continuation<Any?>?, private val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = block.invoke(continuation)
}

/** Waits for a deferred result. */
class jt3(private val deferred: Deferred<Any?>, private val continuation: Continuation<Any?>?, private val kind: Int) {
    suspend fun await(): Any? = deferred.await()
}

object gx5 {
    suspend fun d(timeoutMillis: Long, waiting: jt3): Any? = withTimeout(timeoutMillis) { waiting.await() }
}

/** Stand-in for the stdlib's suspend lambda base: create makes a fresh frame for a call. */
abstract class SuspendBlock(val arity: Int, completion: Continuation<Any?>) : RawContinuation(completion), Continuation<Any?> {
    abstract fun create(o: Any?, continuation: Continuation<Any?>): Continuation<Any?>

    override val context: CoroutineContext get() = completion.context

    override fun resumeWith(result: Result<Any?>) = resumeRaw(result.fold({ it }, { failure(it) }))
}

/** The completion of a suspend lambda that only makes others (create gives each call its own). */
object NoCompletion : Continuation<Any?> {
    override val context: CoroutineContext get() = EmptyCoroutineContext
    override fun resumeWith(result: Result<Any?>) = throw IllegalStateException("A lambda factory is never resumed")
}
