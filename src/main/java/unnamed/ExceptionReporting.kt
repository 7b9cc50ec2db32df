/*
 * Passes a failure to the kotlinx.coroutines handler lookup, exposed through @JvmStatic so Java
 * code can call it as a static method.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

object ExceptionReporting {
    /** Hands the failure to the context's exception handler, or the thread's when it has none. */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun handle(context: CoroutineContext, exception: Throwable) = handleCoroutineException(context, exception)
}
