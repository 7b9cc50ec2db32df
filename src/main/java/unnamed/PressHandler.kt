/*
 * Starts two coroutines in scope for one press: one built by w1 with the press offset, the other
 * by n11 with pressScope.f() as a Boolean.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

public suspend fun handlePress(
    scope: CoroutineScope, state: SnapshotMutableState, source: MutableInteractionSource, pressScope: dp3, offset: Long
) {
    w1(state, offset, source, null, 8).let { Builders.launch(scope, null, null, it, 3) }
    Builders.launch(scope, null, null, n11(state, pressScope.f() as Boolean, source, null), 3)
}
