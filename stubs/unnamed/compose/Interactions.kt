/*
 * Runs each suspend call as plain coroutine code, started on the caller's continuation by
 * frameCall. Frames are paced with frameDelay when the context holds no FrameClock.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive

/*
 * Stand-ins for the Compose names SuspendTaskLambda's other bodies are written against (press
 * interactions and their source, frame clocks, animatables, scroll animation, text classification
 * and pointer event handlers): just the members called, handing on to kotlinx-coroutines.
 */

typealias gl4 = SuspendBlock

/** Calls a suspend block with an explicit continuation: its result, or the marker. */
@Suppress("UNCHECKED_CAST")
fun frameCall(continuation: Any?, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

open class Interaction

/** A press at a position (packed). */
class PressInteraction(val position: Long) : Interaction()

class ReleaseInteraction(val press: PressInteraction) : Interaction()

class CancelInteraction(val press: PressInteraction) : Interaction()

/** An interaction source: emit sends to its flow, and it keeps what it was sent. */
class MutableInteractionSource {
    val interactions = MutableSharedFlow<Interaction>(extraBufferCapacity = 64)
    /**
     * Records every interaction sent, which Compose's MutableInteractionSource does not do.
     */
    val sent = java.util.concurrent.CopyOnWriteArrayList<Interaction>()

    fun emit(interaction: Interaction, continuation: Any?): Any? = frameCall(continuation) { send(interaction) }

    suspend fun send(interaction: Interaction) {
        sent.add(interaction)
        interactions.emit(interaction)
    }
}

/** Something awaited (L) before a press is sent. */
fun interface sb2 {
    fun L(continuation: Any?): Any?
}

/** A press gesture's scope: f tells whether the press was released (true) or cancelled. */
fun interface dp3 {
    fun f(): Any
}

/** A frame callback: gives the frame time back. */
class cl1(private val kind: Int) : (Long) -> Long {
    override fun invoke(frameTimeNanos: Long): Long = frameTimeNanos
}

/** A frame clock: a runs the callback at the next frame. */
interface FrameClock : CoroutineContext.Element {
    fun a(callback: (Long) -> Any?, continuation: Any?): Any?

    override val key: CoroutineContext.Key<*> get() = Key

    companion object Key : CoroutineContext.Key<FrameClock>
}

/** A frame clock of frames every 16 ms. */
object DelayFrameClock : FrameClock {
    override fun a(callback: (Long) -> Any?, continuation: Any?): Any? = frameCall(continuation) {
        frameDelay()
        callback(System.nanoTime())
    }
}

/**
 * Falls back to a delay-paced clock when the context has none, where Compose's monotonicFrameClock
 * throws IllegalStateException.
 */
object id6 {
    /** The context's frame clock, or one of frames every 16 ms. */
    @JvmStatic
    fun b(context: CoroutineContext): FrameClock = context[FrameClock] ?: DelayFrameClock
}

object n23 {
    @JvmStatic
    fun i(scope: CoroutineScope?): Boolean = scope?.isActive ?: false
}

/** An animation spec: how long an animation takes. */
open class AnimationSpec(val durationMillis: Int = 300)

class TweenAnimationSpec(durationMillis: Int) : AnimationSpec(durationMillis)

object AnimationSpecDefaults {
    @JvmField val DEFAULT = AnimationSpec(300)
}

/** An offset-like value (packed). */
class p92(@JvmField val a: Long) {
    companion object {
        @JvmStatic fun b(a: Long, b: Long): Long = Offset.plus(a, b)
    }
}

/** An animatable offset: d its running state (and d() its value), e snaps it to a value. */
class Animatable(initial: p92) {
    @JvmField val d = SnapshotMutableState(false)
    private var current = initial

    fun d(): Any = current

    fun e(continuation: Any?, value: p92): Any? {
        // Sets the value at once without cancelling an animation in progress, unlike Compose's
        // Animatable.snapTo, which cancels it.
        current = value
        return kotlin.Unit
    }

    internal fun set(value: p92) {
        current = value
    }
}

/** An animation's owner: o its animatable, c the start callback, h and g its running flags. */
class ei2(@JvmField val o: Animatable, @JvmField val c: () -> Any?) {
    @JvmField val h = SnapshotMutableState(false)
    @JvmField var g = false
    val frames = java.util.concurrent.CopyOnWriteArrayList<Long>()
}

/** Records each animation frame's value on the owner. */
class di2(private val owner: ei2, private val target: Long, private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        owner.frames.add((value as p92).a)
        return kotlin.Unit
    }
}

object dk {
    /** Animates the animatable to target over the spec's duration, calling onFrame each frame. */
    @JvmStatic
    fun a(animatable: Animatable, target: p92, spec: AnimationSpec?, onFrame: (Any?) -> Any?, continuation: Any?, defaults: Int): Any? = frameCall(continuation) {
        val start = animatable.d() as p92
        val duration = (spec ?: AnimationSpecDefaults.DEFAULT).durationMillis.coerceAtLeast(1)
        val began = System.nanoTime()
        animatable.d.value = true
        try {
            while (true) {
                frameDelay()
                // Progress is linear in elapsed time, with no easing or spring. Compose's
                // animateTo defaults to a spring, and its tween eases with FastOutSlowInEasing by
                // default. For example, a 300 ms spec gives t = 0.5 at 150 ms, halfway between
                // start and target.
                val t = ((System.nanoTime() - began) / 1e6 / duration).coerceAtMost(1.0).toFloat()
                val x = Offset.x(start.a) + (Offset.x(target.a) - Offset.x(start.a)) * t
                val y = Offset.y(start.a) + (Offset.y(target.a) - Offset.y(start.a)) * t
                animatable.set(p92(Offset.pack(x, y)))
                onFrame.invoke(animatable.d())
                if (t >= 1f) break
            }
        } finally {
            animatable.d.value = false
        }
        kotlin.Unit
    }
}

/** Classifies text (qm3.a): the classifier's result for the text, at the given time. */
class qm3 {
    var last: android.view.textclassifier.TextClassification? = null

    fun a(text: CharSequence?, time: Long, classifier: android.view.textclassifier.TextClassifier?, continuation: Any?): Any? {
        val request = android.view.textclassifier.TextClassification.Request.Builder(text ?: "", 0, text?.length ?: 0).build()
        last = (classifier ?: android.view.textclassifier.TextClassifier.NO_OP).classifyText(request)
        return kotlin.Unit
    }
}

/** A scroll scope: scrollBy gives what it consumed. */
fun interface a54 {
    fun scrollBy(delta: Float): Float
}

/** A scroll state: g gives the scroll target for a position. */
class c54(@JvmField var position: Float = 0f) {
    fun g(target: Long): Float = target.toFloat() - position
}

/** One scroll animation frame: scrolls by the change since the last frame. */
class j(private val consumed: Ref.FloatRef?, private val state: c54, private val scope: a54?, private val kind: Int) : (Float) -> Unit {
    private var last = 0f

    override fun invoke(value: Float) {
        val used = scope?.scrollBy(value - last) ?: 0f
        state.position += used
        consumed?.let { it.element += used }
        last = value
    }
}

/** An event a pointer handler takes. */
class yo4

/** A pointer handler target: a handles the event. */
fun interface dp4 {
    fun a(event: yo4?, continuation: Any?): Any?
}

/** A press handler holder: s runs first with the press position. */
class zo4(@JvmField val s: ((Any?, Any?) -> Any?)?)
