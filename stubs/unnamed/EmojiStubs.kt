package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/*
 * Stand-ins for the emoji loader and the futures TaggedWrapper.createFuture returns: just the
 * members called. The loader has no font to fetch here: load() marks it loaded and tells whoever
 * waits.
 */

interface ResultFuture : Future<Any?>

class CompletedFuture(value: Any?) : CompletableFuture<Any?>(), ResultFuture {
    init {
        complete(value)
    }
}

class SettableResult : CompletableFuture<Any?>(), ResultFuture {
    fun set(value: Any?): Boolean = complete(value)
}

object FutureFactory {
    /** A future to be set later; the argument is the value it would have if never set. */
    @JvmStatic
    fun create(unsetValue: Any?): SettableResult = SettableResult()
}

/** Sets the future once the loader is done: true when loaded, false when loading failed. */
class LoadCallback(private val future: SettableResult, private val owner: Any?) {
    fun onInitialized() {
        future.set(true)
    }

    fun onFailed(cause: Throwable?) {
        future.set(false)
    }
}

class EmojiLoader private constructor() {
    private val callbacks = ArrayList<LoadCallback>()
    @Volatile private var state = 0

    /** 0 while loading, 1 when loaded, 2 when loading failed. */
    fun getLoadState(): Int = state

    fun registerInitCallback(callback: LoadCallback) {
        synchronized(callbacks) {
            if (state == 0) {
                callbacks.add(callback)
                return
            }
        }
        // Runs the callback at once on the calling thread; EmojiCompat posts it to the main thread
        // instead.
        if (state == 1) callback.onInitialized() else callback.onFailed(null)
    }

    fun load() = finish(1)

    fun fail() = finish(2)

    private fun finish(result: Int) {
        val waiting = synchronized(callbacks) {
            state = result
            ArrayList(callbacks).also { callbacks.clear() }
        }
        waiting.forEach { if (result == 1) it.onInitialized() else it.onFailed(null) }
    }

    companion object {
        private val instance = EmojiLoader()

        @JvmStatic
        fun get(): EmojiLoader = instance
    }
}
