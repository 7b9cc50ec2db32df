/*
 * Suspending extension helpers: each first passes a delay to gj5.c, then acts, by starting the
 * controller only if its toggle is ON or by finalizing the target with 0; the others forward an
 * offset or key to another call, or run a block under a timeout.
 */
package unnamed

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineScope

public suspend fun Controller.awaitAndStart(delayMillis: Long, application: Application) {
    gj5.c(delayMillis)
    // The toggle is read only after gj5.c returns, so a switch to OFF during the wait prevents the
    // start.
    if ((state.value as ControllerState).toggle == ToggleState.ON) start(application)
}

public suspend fun CoroutineScope.finalizeAfterDelay(delayMillis: Long, target: dg0) {
    Log.d("CXCP", "Finalizing $this in $delayMillis ms")
    gj5.c(delayMillis)
    target.m(0L)
}

public suspend fun ga1.checkAndSend(scope: CoroutineScope, offset: Long) {
    Z.a(scope, Offset(offset))
}

public suspend fun xa4.sendWithKey(targetOffset: Long, psk: za4) {
    a.a(w92(targetOffset), psk.q)
}

public suspend fun zs4.runWithTimeout(timeoutMillis: Long, block: (Any?) -> Any?): Any? =
    Builders.async(b, d, sq4(block, null, 1), 2).let { jt3(it, null, 4) }
        .let { gx5.d(timeoutMillis, it) }
