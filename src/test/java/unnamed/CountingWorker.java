/*
 * Checks that a SuspendCallContinuation frame enters the worker a second time once its wait
 * resumes, with entries counting both entries. start wraps the caller's continuation so that the
 * string from the second entry goes straight back to the caller.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** A worker written as a frame function: waits once, then reports what it was resumed with. */
final class CountingWorker implements SuspendWorker {
    int entries;

    /** Runs the worker from a coroutine: Kotlin sees this as a suspend function. */
    static Object start(CountingWorker worker, Continuation<Object> continuation) {
        return worker.doWork(null, 0f, null, new BaseContinuation(continuation) {
            @Override
            public Object invokeSuspend(Object result) {
                return result;
            }
        });
    }

    @Override
    public Object doWork(Object input, float progress, Object extra, Continuation<Object> continuation) {
        entries++;
        SuspendCallContinuation frame;
        // A frame of this worker with the top bit of state set is a reentry: the bit is cleared
        // and the frame reused, keeping its state and result.
        if (continuation instanceof SuspendCallContinuation && (((SuspendCallContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            frame = (SuspendCallContinuation) continuation;
            frame.state -= Integer.MIN_VALUE;
        } else {
            frame = new SuspendCallContinuation(this, (BaseContinuation) continuation);
        }
        if (frame.state == 0) {
            // State 1 is set before the wait, so the reentry skips it and goes on to the result.
            frame.state = 1;
            Object waited = gj5.INSTANCE.cFrame(10L, frame);
            if (waited == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return waited;
            }
        }
        ResultChecks.throwOnFailure(frame.result);
        return "resumed with " + frame.result;
    }
}
