/*
 * Unlike the stdlib's BaseContinuationImpl, resuming neither releases the intercepted continuation
 * nor unrolls nested frames in a loop.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Stand-in for the stdlib's continuation base of hand-written coroutine frames: resuming runs
 * invokeSuspend with the raw result (a value or a failure), and unless that suspends again, its
 * outcome resumes the completion.
 */
public abstract class RawContinuation {
    public final Continuation<Object> completion;

    protected RawContinuation(Continuation<Object> completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    /** A raw failure result, as resumeWith takes it. */
    public static Object failure(Throwable cause) {
        return ResultKt.createFailure(cause);
    }

    /** Resumes with a raw result: the value itself, or a failure made by failure(). */
    public final void resumeRaw(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        completion.resumeWith(outcome);
    }
}
