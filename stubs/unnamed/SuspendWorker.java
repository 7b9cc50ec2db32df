/*
 * Returns COROUTINE_SUSPENDED when the work suspends.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/** Work written as a frame function: returns the marker when it suspends. */
public interface SuspendWorker {
    Object doWork(Object input, float progress, Object extra, Continuation<Object> continuation);
}
