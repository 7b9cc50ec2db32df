/*
 * Forwards the context to the completion and each resume to resumeRaw.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** A hand-written coroutine frame: a continuation resumed through RawContinuation. */
public abstract class BaseContinuation extends RawContinuation implements Continuation<Object> {
    protected BaseContinuation(Continuation<Object> completion) {
        super(completion);
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        resumeRaw(result);
    }
}
