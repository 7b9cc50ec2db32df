package unnamed;

import kotlin.coroutines.Continuation;

/** The emit frame of mode 0 (distinct values). */
public final class v71 extends EmitFrame {
    public v71(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(owner, completion);
    }
}
