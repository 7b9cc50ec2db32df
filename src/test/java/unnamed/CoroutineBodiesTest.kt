/*
 * Runs hand-written coroutine bodies from real coroutines and checks their results. Each body
 * takes its continuation as an argument and may return COROUTINE_SUSPENDED. The tests bridge them
 * in with suspendCoroutineUninterceptedOrReturn and give them downstreams that really suspend, so
 * the resume path runs as well as the direct one.
 */
package unnamed

import android.app.Application
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoroutineBodiesTest {
    private val seen = ArrayList<Any?>()

    /** A downstream that takes a moment (a real delay) before it records each value. */
    private val slowCollector = object : FlowCollector {
        // Starts the block on the caller's continuation, so the 5 ms delay hands
        // COROUTINE_SUSPENDED back to the body under test; "bad" is recorded before it throws.
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? =
            (suspend { delay(5); seen.add(value); if (value == "bad") throw IllegalStateException("bad") }).startCoroutineUninterceptedOrReturn(continuation)
    }

    @Test
    fun channelCollectEmitsTheWrappedPayload() = runBlocking<Unit> {
        val payload = Payload("p")
        val owner = CollectorHost()
        // Drives the body with the given case through this coroutine's continuation; with no
        // collector set, case 0 returns Unit and emits nothing.
        suspend fun run(case: Int): Any? = suspendCoroutineUninterceptedOrReturn { c -> ChannelCollectCoroutine(owner, payload, c, case).invoke(this, c) }
        assertEquals(Unit, run(0))
        assertTrue(seen.isEmpty())
        owner.collector = slowCollector
        run(0)
        run(2)
        run(9)
        // Cases 0, 2 and 9 wrap the payload as an event, pass it bare, and wrap it as a change.
        assertEquals(listOf(PayloadEvent(payload), payload, PayloadChange(payload)), seen)
        // create on a body built with case 7 yields a copy whose caseIndex is 3.
        assertEquals(3, (ChannelCollectCoroutine(owner, payload, Continuation(coroutineContext) {}, 7).create(null, Continuation(coroutineContext) {}) as ChannelCollectCoroutine).caseIndex)
    }

    private suspend fun emit(collector: FlowCollector, value: Any?): Any? = suspendCoroutineUninterceptedOrReturn { collector.emit(value, it) }

    @Test
    fun distinctUntilChanged() = runBlocking<Unit> {
        // Starting from the NULL marker lets the first value through; after that a value passes
        // only when it differs from the last one sent, null included.
        val last = Ref.ObjectRef<Any?>().apply { element = FlowSymbols.NULL }
        val distinct = DistinctUntilChangedCollector(DistinctFlowImpl(), last, slowCollector)
        for (v in listOf(1, 1, 2, 2, 1, null, null)) emit(distinct, v)
        assertEquals(listOf(1, 2, 1, null), seen)

        val failure = Ref.ObjectRef<Any?>()
        // This form stores the downstream's exception in failure and rethrows it; a success leaves
        // failure null.
        val recording = DistinctUntilChangedCollector(slowCollector, failure)
        emit(recording, "ok")
        assertNull(failure.element)
        val thrown = runCatching { emit(recording, "bad") }.exceptionOrNull()
        assertEquals("bad", thrown!!.message)
        assertSame(thrown, failure.element)
    }

    private class Pending(private val future: Future<Any?>) : PendingResult, Future<Any?> by future

    /**
     * Runs the task on a new thread that resumes this coroutine; onThread receives that thread so
     * a test can interrupt it.
     */
    private suspend fun resume(result: PendingResult, kind: Int, onThread: (Thread) -> Unit = {}): Any? =
        suspendCancellableCoroutine { c -> onThread(thread { FutureResumeTask(result, unnamed.Continuation(c), kind).run() }) }

    @Test
    fun futureResumeTask() = runBlocking<Unit>(Dispatchers.Default) {
        for (kind in listOf(0, 1)) {
            val value = CompletableFuture<Any?>()
            var worker: Thread? = null
            val waiting = async { resume(Pending(value), kind) { worker = it } }
            delay(100)
            // Interrupting the worker while its future is still open does not end the wait:
            // completing the future afterwards still resumes with 5.
            worker!!.interrupt()
            delay(50)
            value.complete(5)
            assertEquals(5, waiting.await())

            val failed = CompletableFuture<Any?>().apply { completeExceptionally(IllegalArgumentException("no")) }
            // The coroutine fails with the future's cause, whose message is "no", and not with the
            // ExecutionException around it.
            assertEquals("no", runCatching { resume(Pending(failed), kind) }.exceptionOrNull()!!.message)
            val cancelled = CompletableFuture<Any?>().apply { cancel(false) }
            assertTrue(runCatching { resume(Pending(cancelled), kind) }.exceptionOrNull() is CancellationException)
        }
        val noCause = Pending(object : CompletableFuture<Any?>() {
            override fun get(): Any? = throw ExecutionException(null as Throwable?)
        })
        // An ExecutionException with no cause makes run throw NullValueException, even with no
        // continuation given.
        assertThrows(NullValueException::class.java) { FutureResumeTask(noCause, null, 1).run() }
    }

    @Test
    fun suspendCallContinuationReentersTheWorker() = runBlocking<Unit> {
        val worker = CountingWorker()
        // The worker suspends in its wait, is resumed with Unit and entered a second time to build
        // the result.
        assertEquals("resumed with kotlin.Unit", suspendCoroutineUninterceptedOrReturn<Any?> { CountingWorker.start(worker, it) })
        assertEquals(2, worker.entries)
    }

    @Test
    fun delayedTasks() = runBlocking<Unit> {
        val app: Application = RuntimeEnvironment.getApplication()
        val on = Controller(ToggleState.ON)
        on.awaitAndStart(20, app)
        assertSame(app, on.startedWith)
        val switched = Controller(ToggleState.ON)
        val job = launch { switched.awaitAndStart(100, app) }
        // Turning the controller off during the 100 ms wait means it never starts.
        switched.toggle(false)
        job.join()
        assertNull(switched.startedWith)

        var finalized = -1L
        this.finalizeAfterDelay(10) { finalized = it }
        assertEquals(0L, finalized)

        var sent: Offset? = null
        ga1 { _, offset -> sent = offset }.checkAndSend(this, 42L)
        assertEquals(Offset(42L), sent)
        var keyed: kotlin.Pair<Long, Any?>? = null
        xa4 { value, key -> keyed = value.value to key }.sendWithKey(7L, za4("psk"))
        // The callback gets the plain string "psk": Pair equality compares "psk" with the received
        // key through String.equals, so the za4 value itself would not match.
        assertEquals(7L to "psk", keyed)

        val runner = zs4(this, Dispatchers.Default)
        // A function of a raw continuation that starts a delay of ms and then returns "done", in
        // the form runWithTimeout takes.
        fun block(ms: Long) = { c: Any? -> (suspend { delay(ms); "done" }).startCoroutineUninterceptedOrReturn(c as Continuation<Any?>) }
        assertEquals("done", runner.runWithTimeout(1000, block(10)))
        // runBlocking is needed because assertThrows takes a plain function; a 20 ms limit on a
        // 1000 ms block times out.
        assertThrows(TimeoutCancellationException::class.java) { runBlocking { coroutineScope { zs4(this, Dispatchers.Default).runWithTimeout(20, block(1000)) } } }
    }
}
