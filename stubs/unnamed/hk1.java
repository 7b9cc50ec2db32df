package unnamed;

import kotlin.coroutines.Continuation;

/** The emit frame of mode 1 (failures recorded). */
public final class hk1 extends EmitFrame {
    public hk1(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(owner, completion);
    }
}
