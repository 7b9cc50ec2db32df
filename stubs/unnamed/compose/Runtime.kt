/*
 * A ComposeView runs its content through one Composer on the main thread. begin resets the slot
 * cursor and node stack, and each composable then takes the next slot or child view by position.
 * end trims the children that are left over. Every state read during a pass gets a listener that
 * posts one recomposition. Effects and pointer handlers run in the view's coroutine scope, which
 * dispose cancels.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/*
 * Stand-in for the Compose runtime and UI, enough for the composables here: it composes in call
 * order with remembered values in positional slots, composes again when a state it read changes,
 * runs launched effects in a scope tied to the composition, turns layout nodes into android Views
 * (boxes as FrameLayouts) and Canvas nodes into a View that runs the draw block over
 * android.graphics.Canvas, and hands touches to pointer input handlers.
 */

/** The slot table's "nothing remembered yet". */
class EmptySlot

object SlotValues {
    @JvmField val EMPTY = EmptySlot()
}

class CompositionLocalKey<T>(val name: String)

object AndroidCompositionLocals {
    @JvmField val LocalView = CompositionLocalKey<View>("LocalView")
}

object CompositionLocals {
    @JvmField val LocalDensity = CompositionLocalKey<ScreenDensity>("LocalDensity")
}

/** A composition local map. */
class LocalValues(val values: Map<CompositionLocalKey<*>, Any?>)

/** A recompose scope: the block that would recompose it. */
class ScopeUpdateScope {
    @JvmField var block: Any? = null
}

/** A modifier: its elements in order. */
open class UiModifier(val elements: List<Any>) {
    fun then(element: Any) = UiModifier(elements + element)

    fun fillMaxSize(): UiModifier = then(FillMaxSize)
}

object FillMaxSize

class GraphicsLayer(val block: (Any?) -> Any?)

class PointerInput(val key: Any?, val handler: androidx.compose.ui.input.pointer.PointerInputEventHandler)

/** What a graphics layer block sets. */
class GraphicsLayerScope {
    var alpha = 1f
    var scaleX = 1f
    var scaleY = 1f
}

object GraphicsLayerModifiers {
    @JvmStatic fun graphicsLayer(modifier: UiModifier, block: (Any?) -> Any?): UiModifier = modifier.then(GraphicsLayer(block))
}

object PointerInputModifiers {
    @JvmStatic fun pointerInput(modifier: UiModifier, key: Any?, handler: androidx.compose.ui.input.pointer.PointerInputEventHandler): UiModifier = modifier.then(PointerInput(key, handler))
}

/** A measure policy (boxes only lay children over each other). */
class BoxMeasurePolicy(val alignment: Any?)

object Alignment {
    @JvmField val TopStart = "TopStart"
}

object BoxMeasurePolicies {
    @JvmStatic fun rememberBoxMeasurePolicy(alignment: Any?, propagateMinConstraints: Boolean) = BoxMeasurePolicy(alignment)
}

object ComposedModifiers {
    @JvmStatic fun materializeModifier(composer: Composer, modifier: UiModifier): UiModifier = modifier
}

/** Makes a layout node's view. */
fun interface NodeFactory {
    fun create(context: Context): ViewGroup
}

/** Applies a value to a node's view. */
fun interface NodeSetter {
    fun apply(view: View, value: Any?)
}

/** NodeOps of a box node. */
object BoxNodeOps {
    @JvmField val create = NodeFactory { FrameLayout(it) }
    @JvmField val setMeasurePolicy = NodeSetter { _, _ -> }
    @JvmField val setLocals = NodeSetter { _, _ -> }
    @JvmField val setKeyHash = NodeSetter { _, _ -> }
    @JvmField val onAttach = NodeCallback { }
    @JvmField val setModifier = NodeSetter { view, modifier -> applyModifier(view, modifier as UiModifier) }

    /**
     * Only fillMaxSize takes effect on a box here. A graphics layer or pointer input on a box does
     * nothing, unlike in Compose.
     */
    fun applyModifier(view: View, modifier: UiModifier) {
        if (modifier.elements.contains(FillMaxSize)) {
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}

/** A frame clock of the main thread: a frame every 16 ms of its uptime clock. */
object ChoreographerFrameClock : FrameClock {
    /**
     * Frames come from a Handler on a fixed 16 ms grid rather than from Choreographer, so their
     * rate stays the same whatever the display's refresh rate.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    override fun a(callback: (Long) -> Any?, continuation: Any?): Any? = frameCall(continuation) {
        val frameTime = suspendCancellableCoroutine<Long> { c ->
            // The next tick of a 16 ms grid in the main looper's time, as a display's vsync.
            val tick = (android.os.SystemClock.uptimeMillis() / 16 + 1) * 16
            val frame = Runnable { c.resume(tick * 1_000_000L, null) }
            handler.postAtTime(frame, tick)
            c.invokeOnCancellation { handler.removeCallbacks(frame) }
        }
        callback(frameTime)
    }
}

private class Effect(val keys: List<Any?>, val job: Job)

/**
 * The composer: positional slots, changed checks, locals, nodes and effects. S (the field) is
 * true while the first composition inserts; the calls are named as the composables call them.
 */
open class Composer(private val host: ComposeView) {
    private val slots = ArrayList<Any?>()
    private var cursor = 0
    private val nodes = ArrayList<Pair<ViewGroup, IntArray>>()
    @JvmField var inserting = true
    @JvmField var compoundKeyHash = 0L
    val reads = HashSet<ObservableState>()

    fun currentNode(): ViewGroup = nodes.last().first

    /** A node of the given view class at the current position: reused when there is one. */
    fun <V : View> node(type: Class<V>, create: (Context) -> V, update: (V) -> Unit, content: (() -> Unit)?) {
        val (parent, index) = nodes.last()
        val existing = if (index[0] < parent.childCount) parent.getChildAt(index[0]) else null
        @Suppress("UNCHECKED_CAST")
        val view = if (existing != null && existing.javaClass == type) existing as V else create(host.context).also {
            if (existing != null) parent.removeViewAt(index[0])
            parent.addView(it, index[0])
        }
        index[0]++
        update(view)
        if (content != null && view is ViewGroup) {
            nodes.add(Pair(view, intArrayOf(0)))
            content()
            val (group, used) = nodes.removeAt(nodes.size - 1)
            trimChildren(group, used[0])
        }
    }

    val context: Context get() = host.context

    fun begin() {
        cursor = 0
        nodes.clear()
        nodes.add(Pair(host, intArrayOf(0)))
    }

    fun end() {
        trimChildren(host, nodes.first().second[0])
    }

    private fun trimChildren(group: ViewGroup, used: Int) {
        while (group.childCount > used) group.removeViewAt(group.childCount - 1)
    }

    /** The next slot's value, or SlotValues.EMPTY when there is none yet. */
    fun rememberedValue(): Any? {
        val value = if (cursor < slots.size) slots[cursor] else SlotValues.EMPTY
        cursor++
        return value
    }

    /** Replaces the slot rememberedValue just read. */
    fun updateRememberedValue(value: Any?) {
        while (slots.size < cursor) slots.add(SlotValues.EMPTY)
        slots[cursor - 1] = value
    }

    protected fun changed(value: Any?, same: (Any?, Any?) -> Boolean): Boolean {
        val old = rememberedValue()
        if (old !== SlotValues.EMPTY && same(old, value)) return false
        updateRememberedValue(value)
        return true
    }

    fun changed(value: Any?): Boolean = changed(value) { a, b -> a == b }
    fun changedInstance(value: Any?): Boolean = changed(value) { a, b -> a === b }
    /**
     * Groups are not recorded here, so slots and nodes are matched by position alone. A composable
     * that runs in only some passes shifts every slot after it, whereas Compose keys slots by
     * group.
     */
    fun startRestartGroup(key: Int): Composer = this
    fun endRestartGroup(): ScopeUpdateScope = ScopeUpdateScope()
    fun startReplaceGroup(key: Int) {}
    /**
     * Nothing is ever skipped here: every pass runs all content. Compose skips a group whose
     * inputs are unchanged.
     */
    fun shouldExecute(changed: Int, skip: Boolean): Boolean = true
    fun skipToGroupEnd() {}

    /**
     * Only LocalView and LocalDensity have values here, and any other local gives null. Compose
     * gives that local's default instead.
     */
    fun consume(key: CompositionLocalKey<*>): Any? = when (key) {
        AndroidCompositionLocals.LocalView -> host
        CompositionLocals.LocalDensity -> host.density
        else -> null
    }

    fun currentLocals(): LocalValues = LocalValues(mapOf(AndroidCompositionLocals.LocalView to host, CompositionLocals.LocalDensity to host.density))

    /** A node starts: inserting tells whether there is no view yet at this position. */
    fun startReusableNode() {
        val (parent, index) = nodes.last()
        inserting = index[0] >= parent.childCount
    }

    /** Creates the node's view. */
    fun createNode(factory: NodeFactory) {
        val (parent, index) = nodes.last()
        val view = factory.create(host.context)
        parent.addView(view, index[0])
        index[0]++
        nodes.add(Pair(view, intArrayOf(0)))
    }

    /** Reuses the node's view. */
    fun useNode() {
        val (parent, index) = nodes.last()
        val view = parent.getChildAt(index[0]) as ViewGroup
        index[0]++
        nodes.add(Pair(view, intArrayOf(0)))
    }

    /** Ends a node (true) or a group (false). */
    fun endNode(isNode: Boolean) {
        if (!isNode) return
        val (group, used) = nodes.removeAt(nodes.size - 1)
        trimChildren(group, used[0])
    }

    /** A Canvas in the current node: reused by position. */
    fun canvas(modifier: UiModifier, draw: (Any?) -> Any?) {
        val (parent, index) = nodes.last()
        val existing = if (index[0] < parent.childCount) parent.getChildAt(index[0]) as? CanvasView else null
        val view = existing ?: CanvasView(host.context, host).also { parent.addView(it, index[0]) }
        index[0]++
        BoxNodeOps.applyModifier(view, modifier)
        view.update(modifier, draw)
    }

    /** A launched effect: relaunched when its keys change, cancelled with the composition. */
    fun effect(keys: List<Any?>, block: (Any?, Any?) -> Any?) {
        // An effect whose composable stops being called is not cancelled here until the view is
        // disposed. Compose cancels a LaunchedEffect as soon as it leaves the composition.
        val old = rememberedValue() as? Effect
        if (old != null && old.keys == keys) return
        old?.job?.cancel()
        updateRememberedValue(Effect(keys, host.scope.launch { callFrame(block, this) }))
    }
}

/** The composer of the composition running on this thread. */
val currentComposition = ThreadLocal<Composer?>()

fun currentComposer(): Composer = currentComposition.get() ?: throw IllegalStateException("Not composing")

/** A view hosting a composition: composes its content, and again when a state it read changes. */
class ComposeView(context: Context, private val content: (Composer) -> Unit) : FrameLayout(context), ParentTracker {
    val density: ScreenDensity = object : ScreenDensity {
        override fun density() = resources.displayMetrics.density
        override fun fontScale() = resources.configuration.fontScale
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + ChoreographerFrameClock)
    private val composer = Composer(this)
    private val watched = HashSet<ObservableState>()
    private val onChange: () -> Unit = { scheduleRecompose() }
    private var pending = false
    var disposed = false
        private set
    var compositions = 0
        private set

    init {
        addOnAttachStateChangeListener(AttachStateListener(3, this))
        compose()
    }

    private fun scheduleRecompose() {
        if (pending || disposed) return
        pending = true
        post {
            pending = false
            if (!disposed) compose()
        }
    }

    fun compose() {
        val reads = HashSet<ObservableState>()
        val previous = currentComposition.get()
        currentComposition.set(composer)
        try {
            composer.begin()
            StateObservation.observe(reads) { content(composer) }
            composer.end()
        } finally {
            currentComposition.set(previous)
        }
        compositions++
        (watched - reads).forEach { it.removeListener(onChange) }
        (reads - watched).forEach { it.addListener(onChange) }
        watched.clear()
        watched.addAll(reads)
    }

    override fun dispose() {
        if (disposed) return
        disposed = true
        scope.cancel()
        watched.forEach { it.removeListener(onChange) }
        watched.clear()
        removeAllViews()
    }
}

/** A Canvas node's view: draws the block, observing what it reads, and feeds pointer input. */
class CanvasView(context: Context, private val host: ComposeView) : View(context) {
    private var draw: ((Any?) -> Any?)? = null
    private var layer: ((Any?) -> Any?)? = null
    private var pointerKey: Any? = null
    private var pointerJob: Job? = null
    private var events: Channel<PointerEvent>? = null
    private val watched = HashSet<ObservableState>()
    private val onChange: () -> Unit = { StateObservation.onMain { invalidate() } }
    private val previous = HashMap<Int, Long>()

    fun update(modifier: UiModifier, draw: (Any?) -> Any?) {
        this.draw = draw
        layer = modifier.elements.filterIsInstance<GraphicsLayer>().lastOrNull()?.block
        val input = modifier.elements.filterIsInstance<PointerInput>().lastOrNull()
        if (input == null) {
            pointerJob?.cancel()
            pointerJob = null
        } else if (pointerJob == null || input.key != pointerKey) {
            pointerJob?.cancel()
            pointerKey = input.key
            val channel = Channel<PointerEvent>(Channel.UNLIMITED)
            events = channel
            val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
            val scope = PointerInputScope(channel, ViewConfig(slop)) { (width.toLong() shl 32) or (height.toLong() and 0xffffffffL) }
            pointerJob = host.scope.launch { input.handler.invoke(scope) }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val block = draw ?: return
        val reads = HashSet<ObservableState>()
        StateObservation.observe(reads) {
            layer?.let { l ->
                val scope = GraphicsLayerScope()
                l.invoke(scope)
                // Only alpha is copied to the view here, and any scaleX or scaleY the block sets
                // is ignored. Compose's graphicsLayer scales the content.
                alpha = scope.alpha
            }
            block.invoke(DrawingScope(canvas, width.toFloat(), height.toFloat()))
        }
        (watched - reads).forEach { it.removeListener(onChange) }
        (reads - watched).forEach { it.addListener(onChange) }
        watched.clear()
        watched.addAll(reads)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val channel = events ?: return false
        val ending = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.getPointerId(event.actionIndex) else -1
        val changes = ArrayList<PointerChange>()
        val present = HashSet<Int>()
        for (i in 0 until event.pointerCount) {
            val id = event.getPointerId(i)
            present.add(id)
            val position = Offset.pack(event.getX(i), event.getY(i))
            val before = previous[id]
            val pressed = !ending && id != lifted
            changes.add(PointerChange(id.toLong(), event.eventTime, position, pressed, before ?: position, before != null))
            if (pressed) previous[id] = position else previous.remove(id)
        }
        previous.keys.retainAll(present)
        channel.trySend(PointerEvent(changes))
        return true
    }
}

/** The layout node's view is a box; Canvas makes a CanvasView. */
object CanvasKt {
    @JvmStatic fun Canvas(modifier: UiModifier, draw: (Any?) -> Any?, composer: Composer, changed: Int) = composer.canvas(modifier, draw)
}

/** LaunchedEffect with one key and two. */
object Effects {
    @JvmStatic fun LaunchedEffect(block: (Any?, Any?) -> Any?, composer: Composer, key: Any?) = composer.effect(listOf(key), block)
    @JvmStatic fun LaunchedEffect(key1: Any?, key2: Any?, block: (Any?, Any?) -> Any?, composer: Composer) = composer.effect(listOf(key1, key2), block)
}

object SnapshotStates {
    @JvmStatic fun mutableStateOf(value: Any?): SnapshotMutableState = SnapshotMutableState(value)

    @JvmStatic
    fun rememberUpdatedState(value: Any?, composer: Composer): SnapshotMutableState {
        var state = composer.rememberedValue()
        if (state === SlotValues.EMPTY) {
            state = SnapshotMutableState(value)
            composer.updateRememberedValue(state)
        }
        (state as SnapshotMutableState).value = value
        return state
    }
}

enum class RepeatMode { Restart, Reverse }

/** A tween's duration, and how it repeats. */
class RepeatSpec(val durationMillis: Int, val mode: RepeatMode)

class TweenSpec(val durationMillis: Int)

object AnimationSpecs {
    /**
     * The delay and easing are dropped here and the spec keeps only the duration, unlike Compose's
     * tween.
     */
    @JvmStatic fun tween(durationMillis: Int, delayMillis: Int, easing: Any?): TweenSpec = TweenSpec(durationMillis)
    @JvmStatic fun infiniteRepeatable(tween: TweenSpec, mode: RepeatMode, defaults: Int): RepeatSpec = RepeatSpec(tween.durationMillis, mode)
}

class InfiniteTransition(val label: String)

/** rememberInfiniteTransition and its animateFloat, remembered in the slots. */
object InfiniteTransitions {
    @JvmStatic fun rememberInfiniteTransition(defaults: Int, composer: Composer, label: String): InfiniteTransition {
        var transition = composer.rememberedValue()
        if (transition === SlotValues.EMPTY) {
            transition = InfiniteTransition(label)
            composer.updateRememberedValue(transition)
        }
        return transition as InfiniteTransition
    }

    @JvmStatic fun animateFloat(transition: InfiniteTransition, from: Float, to: Float, spec: RepeatSpec, label: String, composer: Composer, changed: Int, defaults: Int): InfiniteFloatState {
        var value = composer.rememberedValue()
        if (value === SlotValues.EMPTY) {
            value = InfiniteFloatState(from, to, spec)
            composer.updateRememberedValue(value)
        }
        return value as InfiniteFloatState
    }
}

/** Tells whether a view hierarchy is being disposed, and disposes its composition. */
interface ParentTracker {
    fun getParent(): ViewParent?
    fun dispose()
}
