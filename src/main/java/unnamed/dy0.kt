package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/** The coroutine context a failure is reported in. */
class dy0(val context: CoroutineContext)

object ExceptionReporting {
    /** Hands the failure to the context's exception handler, or the thread's when it has none. */
    @OptIn(InternalCoroutinesApi::class)
    @JvmStatic
    fun handle(context: dy0, exception: Throwable) = handleCoroutineException(context.context, exception)
}
