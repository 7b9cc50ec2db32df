package unnamed;

import kotlin.coroutines.Continuation;

/** The emit frame of mode 1 (failures recorded). */
public final class FailureEmitFrame extends EmitFrame {
    public FailureEmitFrame(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(owner, completion);
    }
}
