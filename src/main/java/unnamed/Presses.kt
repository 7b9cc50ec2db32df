/*
 * Builds the suspend lambdas for press handling. w1 wraps its arguments in a SuspendTaskLambda,
 * using NoCompletion when no continuation is given. n11 ends whatever press the shared state holds
 * and then clears it.
 */
package unnamed

import kotlin.coroutines.Continuation

/** A press at offset: replaces any earlier press (SuspendTaskLambda kind 8). */
fun w1(state: SnapshotMutableState, offset: Long, source: MutableInteractionSource, completion: Continuation<Any?>?, kind: Int): (Any?, Any?) -> Any? =
    SuspendTaskLambda(state, offset, source, completion ?: NoCompletion, kind)

/** Ends the press the state holds: a release when released, else a cancel. */
class n11(private val state: SnapshotMutableState, private val released: Boolean, private val source: MutableInteractionSource, private val completion: Continuation<Any?>?) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = frameCall(continuation) {
        // The cast accepts null, which means there is no press to end.
        val press = state.value as PressInteraction?
        if (press != null) {
            source.send(if (released) ReleaseInteraction(press) else CancelInteraction(press))
            // Clearing the state makes a second call find no press and send nothing.
            state.value = null
        }
        kotlin.Unit
    }
}
