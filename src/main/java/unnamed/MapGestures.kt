/*
 * Handles one map touch gesture from the first press until every pointer lifts, driving the
 * Sampler. The start bumps gestureGeneration, cancels any fling and marks interaction. Each event
 * pans by centroid movement once total movement reaches f().f(), scales the zoom by the change in
 * pointer spread, and feeds single-pointer positions to a velocity tracker. After release, the
 * gesture becomes a bubble tap, a tap or double tap that animates to the touched map point, or a
 * fling. lastTap and lastTapPos outlive the call so that double taps can be detected across
 * gestures.
 */
package unnamed

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

public suspend fun ll4.trackPosition(
    sp: Sampler, lastTap: Ref.LongRef, lastTapPos: Ref.LongRef,
    bubbleTapState: SnapshotMutableState, bubbleState: BubbleStateHolder, density: ScreenDensity,
    state: SnapshotMutableState
) {
    // Packed Offset summing every event's centroid movement; it decides when panning starts and
    // whether the gesture counts as short.
    var zoomPrevDist = 0L
    // Becomes 1 once the summed movement reaches f().f() and never resets, so after that even
    // small movements pan.
    var processingSecondPtr = 0
    // Set to 1 when more than one pointer is pressed; it stops velocity sampling and rules out the
    // tap and fling branches.
    var multiTouchOccurred = 0
    val firstPtr = un4.b(this)
        .also {
            // The generation is bumped again when a fling is launched, and that value is handed to
            // tv1.
            sp.gestureGeneration++
            sp.flingJob?.d(null)
            sp.flingJob = null
            sp.setFlinging(false)
            sp.isInteracting.value = true
        }
    val downTime = SystemClock.uptimeMillis()
    val downPos = firstPtr.c
    val velocityTracker = er4(6).also {
        (it.b as v31).d(firstPtr.b, firstPtr.c)
    }
    var event = c(cn3.Main)
    while (true) {
        val pressed = event.a.filter { it.d }
        // The loop exits only when an event has no pressed pointer.
        if (pressed.isEmpty()) break
        if (pressed.size > 1) {
            // a second pointer went down: restart velocity tracking
            val tracker = velocityTracker.b as v31
            val xTracker = tracker.b as b45
            pt.s(xTracker.d, null)
            xTracker.e = 0
            val yTracker = tracker.c as b45
            pt.s(yTracker.d, null)
            yTracker.e = 0
            tracker.a = 0L
            multiTouchOccurred = 1
        }
        val centroid = ux5.b(event, true)
        val vel = when {
            // no centroid available, so no pan
            Offset.equal(centroid, Offset.Unspecified) -> 0L
            else -> Offset.minus(centroid, ux5.b(event, false))
        }
        val size = ux5.f(event, true)
        val prevSize = ux5.f(event, false)
        // Zoom factor is current spread over previous spread. Spread 150 after 100 gives 1.5, and
        // a zero spread on either side gives 1, which means no zoom.
        val newDist = if (size == 0.0f || prevSize == 0.0f) 1.0f else size / prevSize
        if (!Offset.equal(vel, 0L)) {
            zoomPrevDist = Offset.plus(zoomPrevDist, vel)
            if (processingSecondPtr == 0 && Offset.getDistance(zoomPrevDist) >= f().f())
                processingSecondPtr = 1
            if (processingSecondPtr != 0)
                // vel packs x float bits in the high 32 bits and y in the low 32 bits.
                sp.panBy(Float.fromBits((vel shr 32).toInt()), Float.fromBits((vel and 0xffffffffL).toInt()))
        }
        if (newDist != 1.0f) {
            val zoom = sp.zoomState
            // Capped at 120000 and floored at min(1, current zoom), so a zoom below 1 cannot
            // shrink further and one at 1 or more stays at least 1.
            sp.zoomState.i((zoom.h() * newDist).coerceIn(min(1.0f, zoom.h()), 120000.0f))
            sp.updateBounds()
            sp.notifyChanged()
        }
        // Only single-pointer events before any multitouch feed the tracker, so a fling reflects
        // one-finger motion.
        if (multiTouchOccurred == 0 && pressed.size == 1) {
            val p = pressed[0]
            (velocityTracker.b as v31).d(p.b, p.c)
        }
        for (change in event.a)
            // Every change whose pg6.g result is non-zero is consumed through a().
            if (!Offset.equal(pg6.g(change, false), 0L)) change.a()
        event = c(cn3.Main)
    }

    sp.isInteracting.value = false
    val upTime = SystemClock.uptimeMillis()
    // Short means one pointer only, no panning, under 400 ms, and summed movement below f().f().
    val short = multiTouchOccurred == 0 && processingSecondPtr == 0 && upTime - downTime < 400L &&
        Offset.getDistance(zoomPrevDist) < f().f()

    val tappedBubble = if (short && bubbleTapState.value != null) {
        // A tap may land up to 12 density-scaled units outside a bubble's edge.
        val maxDistance = density.density() * 12.0f
        val (best) = bubbleState.bubbles.fold(Pair<ChannelBubble?, Float>(null, Float.MAX_VALUE)) { (best, bd), b ->
            val dx = b.x - Float.fromBits((downPos shr 32).toInt())
            val dy = b.y - Float.fromBits((downPos and 0xffffffffL).toInt())
            // Distance from the bubble edge, negative inside it. A bubble of radius 20 whose
            // centre is 30 away gives 10, and the smallest such distance within maxDistance wins.
            val dist = sqrt(dy * dy + dx * dx) - b.radius
            if (dist <= maxDistance && dist < bd) Pair(b, dist) else Pair(best, bd)
        }
        best
    } else { null }

    if (tappedBubble != null) {
        // Clearing lastTap stops the next tap from pairing with this one as a double tap.
        lastTap.element = 0L
        (bubbleTapState.value as ((Any?) -> Any?)?)?.invoke(tappedBubble)
    } else if (short) {
        (state.value as (() -> Any?)?)?.invoke()
        val viewSize = e.C
        // viewSize packs the width as an int in the high 32 bits and the height in the low 32
        // bits.
        val halfWidth = (viewSize shr 32).toInt() / 2.0f
        val halfHeight = (viewSize and 0xffffffffL).toInt() / 2.0f
        val scale = sp.currentScale()
        // A non-positive scale skips the move, since the offsets are divided by it.
        if (scale > 0.0f) {
            // Offset of the touch from the view centre in map units. In a 1000-wide view at scale
            // 2, a touch at x 600 gives (600-500)/2 = 50.
            val position = MapProjection.unproject(
                (Float.fromBits((downPos shr 32).toInt()) - halfWidth) / scale,
                (Float.fromBits((downPos and 0xffffffffL).toInt()) - halfHeight) / scale,
                sp.centerX.h(), sp.centerY.h()
            )
            if (position != null) {
                // A double tap needs under 350 ms since the last tap and a position within four
                // times f().f() of it.
                val isDoubleTap = upTime - lastTap.element < 350L &&
                    Offset.getDistance(Offset.minus(downPos, lastTapPos.element)) < f().f() * 4.0f
                lastTap.element = upTime
                lastTapPos.element = downPos
                if (isDoubleTap) {
                    // double tap zooms in around the tapped point
                    val zoom = sp.zoomState.h() * 1.9f
                    // For example, zoom 100000 becomes 190000 and is capped to 120000.
                    val targetZoom = if (zoom > 120000.0f) 120000.0f else zoom
                    sp.animateTo(position.first, position.second,
                        targetZoom, null, 500, false)
                } else {
                    sp.animateTo(position.first, position.second,
                        null, null, 450, false)
                }
            }
        }
    } else if (processingSecondPtr != 0 && multiTouchOccurred == 0) {
        val velocity = velocityTracker.a(xz5.a(Float.MAX_VALUE, Float.MAX_VALUE))
        val velocityX = z35.b(velocity)
        val velocityY = z35.c(velocity)
        // Without sp.scope no fling is started.
        sp.scope?.run {
            // Each axis is clamped to ±3200 and then zeroed below 90 in magnitude. So x 50 and y
            // 4000 become 0 and 3200.
            val xMag = Ref.FloatRef().also { it.element = velocityX.coerceIn(-3200.0f, 3200.0f) }
            val yMag = Ref.FloatRef().also { it.element = velocityY.coerceIn(-3200.0f, 3200.0f) }
            // ignore slow movement on each axis
            if (abs(xMag.element) < 90.0f) xMag.element = 0.0f
            if (abs(yMag.element) < 90.0f) yMag.element = 0.0f
            if (xMag.element != 0.0f || yMag.element != 0.0f) {
                // Any running fling is cancelled, and the new job receives the incremented
                // generation.
                sp.flingJob?.d(null)
                val generation = ++sp.gestureGeneration
                sp.setFlinging(true)
                sp.flingJob = Builders.launch(this, null, null, tv1(xMag, yMag, sp, generation, null), 3)
            }
        }
    }
}
