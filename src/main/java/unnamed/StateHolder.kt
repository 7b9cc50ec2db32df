/*
 * Wraps a MutableStateFlow by delegation and adds updateState. StateFlowView gives callers a
 * read-only view of it, and the two factory objects are static entry points for Java callers.
 */
package unnamed

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A MutableStateFlow that can also be set outright (updateState with no expected value). */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class StateHolder(initial: Any?) : MutableStateFlow<Any?> by MutableStateFlow(initial) {
    fun updateState(expected: Any?, newState: Any?): Boolean {
        // A null expected means set unconditionally, so this method cannot compare against a null
        // current value. Any other expected goes through compareAndSet, which returns false once
        // the value has changed.
        if (expected == null) {
            value = newState
            return true
        }
        return compareAndSet(expected, newState)
    }
}

/** The read-only face of a StateHolder. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class StateFlowView(flow: StateFlow<Any?>) : StateFlow<Any?> by flow

object StateFlowFactory {
    @JvmStatic
    fun create(initial: Any?): StateHolder = StateHolder(initial)
}

object StateFlowViews {
    @JvmStatic
    fun asView(holder: StateHolder): StateFlowView = StateFlowView(holder)
}
