package unnamed;

import kotlin.coroutines.Continuation;

/** The emit frame of mode 0 (distinct values). */
public final class DistinctEmitFrame extends EmitFrame {
    public DistinctEmitFrame(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(owner, completion);
    }
}
