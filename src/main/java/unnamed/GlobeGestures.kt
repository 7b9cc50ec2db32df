/*
 * Handles touch on the globe. The pointer handler runs trackPosition for one gesture after
 * another, and tv1 continues a released drag as a fling through panBy. The fling slows each frame
 * until it is slow or a newer gesture changes gestureGeneration.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlin.math.exp
import kotlin.math.hypot

/**
 * The globe's touch handling: each gesture runs MapGestures' trackPosition, with the latest bubble
 * tap and tap callbacks (onBubbleTap and onTap states).
 */
class GlobePointerHandler(
    private val sampler: Sampler,
    private val onBubbleTap: SnapshotMutableState,
    private val bubbleState: BubbleStateHolder,
    private val density: ScreenDensity,
    private val onTap: SnapshotMutableState
) : PointerInputEventHandler {
    /**
     * Held by the handler, outside the loop, so their values carry from one gesture to the next.
     */
    private val lastTap = Ref.LongRef()
    private val lastTapPosition = Ref.LongRef()

    override suspend fun invoke(scope: PointerInputScope) {
        while (true) {
            scope.awaitPointerEventScope {
                trackPosition(sampler, lastTap, lastTapPosition, onBubbleTap, bubbleState, density, onTap)
            }
        }
    }
}

/**
 * A fling: the globe keeps turning at the release velocity (px a second per axis), slowing down,
 * until it is slow or a new gesture takes over.
 */
class tv1(
    private val xVelocity: Ref.FloatRef,
    private val yVelocity: Ref.FloatRef,
    private val sampler: Sampler,
    private val generation: Int,
    private val completion: Continuation<Any?>?
) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = frameCall(continuation) { run() }

    private suspend fun run() {
        var vx = xVelocity.element
        var vy = yVelocity.element
        var last = System.nanoTime()
        try {
            while (sampler.gestureGeneration == generation && hypot(vx, vy) > 20f) {
                frameDelay()
                val now = System.nanoTime()
                val dt = (now - last) / 1e9f
                last = now
                sampler.panBy(vx * dt, vy * dt)
                // The decay depends on elapsed time, not frame count; over one second speed falls
                // to about 8%, e.g. 1000 px/s to about 82.
                val decay = exp(-2.5f * dt)
                vx *= decay
                vy *= decay
            }
        } finally {
            // Only the fling still owning the generation clears flinging, so it leaves the flag
            // alone once a newer gesture has taken over.
            if (sampler.gestureGeneration == generation) sampler.setFlinging(false)
        }
    }
}
