package unnamed;

import kotlin.coroutines.Continuation;

/**
 * The frame of one DistinctUntilChangedCollector.emit call: the resumed result and the label (the
 * sign bit marks a resume); resuming re-enters emit with this frame.
 */
public abstract class EmitFrame extends BaseContinuation {
    public Object result;
    public int label;
    public final DistinctUntilChangedCollector owner;

    protected EmitFrame(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}
