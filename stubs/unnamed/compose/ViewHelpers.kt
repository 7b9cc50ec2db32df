/*
 * Only data and small function objects live here: nothing registers or removes listeners, each
 * kind argument is ignored, and the ancestor sequence follows ViewParent.parent until null.
 */
package unnamed

import android.content.ComponentCallbacks
import android.view.ViewParent
import android.view.ViewTreeObserver

/*
 * Stand-ins for the Compose UI helpers AttachStateListener serves (component callbacks, layout and
 * pre-draw listeners, a view's ancestors as a sequence, cancellable targets): just the members
 * called.
 */

class ComponentCallbackRegistry(@JvmField val callbacks: ComponentCallbacks) {
    @JvmField var registered = false
}

class LayoutObserverHolder(@JvmField var treeObserver: ViewTreeObserver?, @JvmField val layoutListener: ViewTreeObserver.OnGlobalLayoutListener)

class PreDrawHolder(@JvmField var treeObserver: ViewTreeObserver?, @JvmField val layoutListener: ViewTreeObserver.OnGlobalLayoutListener)

/** The empty sequence. */
object EmptySequenceHolder : Iterable<Any?> {
    @JvmField val INSTANCE: Iterable<Any?> = this
    override fun iterator(): Iterator<Any?> = emptyList<Any?>().iterator()
}

/** Gives the sequence's first element. */
class ParentSequenceFactory(private val kind: Int, private val first: Any?) : () -> Any? {
    override fun invoke(): Any? = first
}

/** A view parent's own parent. */
object Transforms : (Any?) -> Any? {
    @JvmField val INSTANCE: (Any?) -> Any? = this
    override fun invoke(value: Any?): Any? = (value as ViewParent).parent
}

/** The sequence from a first element, each next made from the one before, until null. */
class SequenceBuilder(private val kind: Int, private val first: () -> Any?, private val next: (Any?) -> Any?) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = generateSequence(first) { next(it) }.iterator()
}

/** Something cancelled when its view detaches. */
fun interface DisposableTarget {
    fun cancel(cause: java.util.concurrent.CancellationException?)
}
