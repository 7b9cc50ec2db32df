package unnamed

import kotlin.coroutines.Continuation

/** A press at offset: replaces any earlier press (SuspendTaskLambda kind 8). */
fun w1(state: SnapshotMutableState, offset: Long, source: a43, completion: Continuation<Any?>?, kind: Int): (Any?, Any?) -> Any? =
    SuspendTaskLambda(state, offset, source, completion ?: NoCompletion, kind)

/** Ends the press the state holds: a release when released, else a cancel. */
class n11(private val state: SnapshotMutableState, private val released: Boolean, private val source: a43, private val completion: Continuation<Any?>?) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = frameCall(continuation) {
        val press = state.value as fp3?
        if (press != null) {
            source.send(if (released) gp3(press) else ep3(press))
            state.value = null
        }
        kotlin.Unit
    }
}
