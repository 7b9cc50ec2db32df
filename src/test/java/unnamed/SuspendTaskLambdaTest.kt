/*
 * Drives SuspendTaskLambda directly with hand-made continuations and checks what each
 * configuration does to the objects it is given. The configurations cover press interactions, the
 * mesh service's disconnect grace check, an offset animation, reverse geocoding gated by a request
 * number, scrolling and pointer handling. A final test covers CompassRenderer.runUndispatched.
 * Each test builds the lambda with a different argument list and runs it through the shared run
 * helper.
 */
package unnamed

import android.location.Address
import android.location.Location
import android.os.Looper
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuspendTaskLambdaTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The caller's continuation goes straight into invoke. A task that returns a value gives it
     * back at once; one that returns COROUTINE_SUSPENDED resumes the caller when it finishes.
     */
    private suspend fun run(task: SuspendTaskLambda, receiver: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { task.invoke(receiver, it) }

    /**
     * These are the simple class names of the interactions sent, in order, so sequences can be
     * compared as strings.
     */
    private fun kinds(source: MutableInteractionSource) = source.sent.map { it.javaClass.simpleName }

    @Test
    fun pressesReleasesAndCancels() = runBlocking<Unit> {
        val source = MutableInteractionSource()
        // The awaited work delays 5 ms inside a frame call, so the press stays open across a real
        // suspension before the release is sent.
        val awaited = sb2 { c -> frameCall(c) { delay(5); kotlin.Unit } }
        run(SuspendTaskLambda(awaited, 42L, source, NoCompletion, 0), this)
        assertEquals(listOf("PressInteraction", "ReleaseInteraction"), kinds(source))
        assertSame((source.sent[0] as PressInteraction), (source.sent[1] as ReleaseInteraction).press)

        val replacing = MutableInteractionSource()
        val state = SnapshotMutableState(null)
        run(SuspendTaskLambda(state, 1L, replacing, NoCompletion, 8), this)
        // Reusing the same state and source means the earlier press is cancelled before the new
        // one is sent, and the state then holds the press at position 2.
        run(SuspendTaskLambda(state, 2L, replacing, NoCompletion, 8), this)
        assertEquals(listOf("PressInteraction", "CancelInteraction", "PressInteraction"), kinds(replacing))
        assertEquals(2L, (state.value as PressInteraction).position)
        // With a null source no interaction is sent, yet the state still moves to the new press at
        // position 3.
        run(SuspendTaskLambda(state, 3L, null, NoCompletion, 8), this)
        assertEquals(3L, (state.value as PressInteraction).position)
        assertEquals(3, replacing.sent.size)

        val handled = MutableInteractionSource()
        val pressed = SnapshotMutableState(null)
        // When the predicate returns true, the press ends with a release and the state is cleared.
        // When it returns false, the press is cancelled instead.
        launch { handlePress(this, pressed, handled, { true }, 9L) }.join()
        assertEquals(listOf("PressInteraction", "ReleaseInteraction"), kinds(handled))
        assertNull(pressed.value)
        launch { handlePress(this, pressed, handled, { false }, 10L) }.join()
        assertEquals(listOf("PressInteraction", "ReleaseInteraction", "PressInteraction", "CancelInteraction"), kinds(handled))
    }

    @Test
    fun disconnectGraceCheck() = runTest {
        val service = BluetoothMeshService(app, MeshTransport())
        val peers = service.peerManager
        peers.registerPeer("gone", "g")
        peers.registerPeer("seen", "s")
        peers.registerPeer("back", "b")
        service.connectionManager.connectionTracker.addressPeerMap["AA"] = "back"
        // The disconnect time lies one second ahead. "seen" was last seen after it, and "back" has
        // an address mapped to it in the connection tracker under "AA".
        val disconnectedAt = System.currentTimeMillis() + 1000
        peers.getPeerInfo("seen")!!.lastSeen = disconnectedAt + 1
        for ((peer, address) in listOf("gone" to "XX", "seen" to "YY", "back" to "ZZ")) {
            launch { run(SuspendTaskLambda(service, address, peer, disconnectedAt, NoCompletion), this) }
        }
        // On runTest's virtual clock, 9,999 ms is not yet enough for the check to remove anyone.
        // Running until idle removes only the peer that neither reappeared nor has a mapped
        // address.
        testScheduler.advanceTimeBy(9_999)
        assertNotNull(peers.getPeerInfo("gone"))
        testScheduler.advanceUntilIdle()
        assertNull(peers.getPeerInfo("gone"))
        assertNotNull(peers.getPeerInfo("seen"))
        assertNotNull(peers.getPeerInfo("back"))
    }

    @Test
    fun animatesToTheTargetAndClearsTheFlags() = runBlocking<Unit> {
        var started = 0
        // The animation starts from (1, 1). The counter records how many times the start callback
        // runs.
        val owner = ei2(Animatable(p92(Offset.pack(1f, 1f)))) { started++ }
        owner.h.value = true
        owner.g = true
        // The test expects the callback to run once, the final recorded frame to be the packed
        // (20, 40), and both h and g to be reset to false.
        run(SuspendTaskLambda(owner, TweenAnimationSpec(50), Offset.pack(10f, 20f), NoCompletion, 3), this)
        assertEquals(1, started)
        assertEquals(Offset.pack(20f, 40f), owner.frames.last())
        assertFalse(owner.h.value as Boolean)
        assertFalse(owner.g)
    }

    @Test
    fun reverseGeocodesOnlyForTheCurrentRequest() {
        val manager = LocationChannelManager(app)
        val address = Address(Locale.US).apply { locality = "Paris"; adminArea = "Ile-de-France"; countryName = "France" }
        shadowOf(manager.geocoder.geocoder).setFromLocation(listOf(address))
        val location = Location("test").apply { latitude = 48.86; longitude = 2.35 }
        // Only a task carrying the same number as currentRequest stores its geocoded names. The
        // request numbered 6 below leaves the list at one entry.
        manager.currentRequest = 7
        runBlocking { run(SuspendTaskLambda(manager, 7L, location, NoCompletion, 4), this) }
        // Names are checked only after the main looper idles, so results delivered through it are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("Paris", "Ile-de-France", "France")), manager.names)
        runBlocking { run(SuspendTaskLambda(manager, 6L, location, NoCompletion, 4), this) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, manager.names.size)
    }

    @Test
    fun scrollsAndHandles() = runBlocking<Unit> {
        val state = c54()
        val consumed = Ref.FloatRef()
        // The receiver passes the delta through unchanged, so all 120 is consumed and the position
        // ends at 120.
        run(SuspendTaskLambda(state, 120L, consumed, NoCompletion, 6), a54 { it })
        assertEquals(120f, consumed.element, 1e-3f)
        assertEquals(120f, state.position, 1e-3f)

        val order = ArrayList<String>()
        // An Offset packed from 5L prints as 5. When zo4 holds a handler it runs before the
        // target; with null only the target runs.
        val handler = { event: Any?, _: Any? -> order.add("handler " + (event as Offset).packed); kotlin.Unit }
        val target = dp4 { _, _ -> order.add("target"); kotlin.Unit }
        run(SuspendTaskLambda(zo4(handler), 5L, target, yo4(), NoCompletion), this)
        run(SuspendTaskLambda(zo4(null), 6L, target, yo4(), NoCompletion), this)
        assertEquals(listOf("handler 5", "target", "target"), order)
    }

    @Test
    fun runUndispatched() = runBlocking<Unit> {
        // The block's result is returned and the coroutine is marked completed, and an exception
        // from the block propagates to the caller.
        val coroutine = ScopeCoroutine(Continuation(EmptyCoroutineContext) {})
        assertEquals(5, CompassRenderer.runUndispatched(coroutine, false, null) { _, _ -> 5 })
        assertTrue(coroutine.completed)
        assertThrows(IllegalStateException::class.java) { CompassRenderer.runUndispatched(ScopeCoroutine(Continuation(EmptyCoroutineContext) {}), false, null) { _, _ -> throw IllegalStateException() } }

        val timedOut = ScopeCoroutine(Continuation(EmptyCoroutineContext) {}).apply { timeOut() }
        // A timed-out coroutine still returns the block's result when the flag is false. With the
        // flag true it throws TimeoutCancellationException instead.
        assertEquals(7, CompassRenderer.runUndispatched(timedOut, false, null) { _, _ -> 7 })
        val strict = ScopeCoroutine(Continuation(EmptyCoroutineContext) {}).apply { timeOut() }
        assertThrows(TimeoutCancellationException::class.java) { CompassRenderer.runUndispatched(strict, true, null) { _, _ -> 7 } }

        val suspending = { _: Any?, c: Any? -> frameCall(c) { delay(1); 1 } }
        // The continuation carries runBlocking's context, so the delayed block can resume, while
        // runUndispatched itself returns COROUTINE_SUSPENDED.
        assertSame(COROUTINE_SUSPENDED, CompassRenderer.runUndispatched(ScopeCoroutine(Continuation(coroutineContext) {}), false, null, suspending))
    }
}
