package unnamed;

import kotlin.coroutines.Continuation;

/**
 * The frame of one DistinctUntilChangedCollector.emit call: a holds the resumed result, c the
 * label (the sign bit marks a resume); resuming re-enters emit with this frame.
 */
public abstract class EmitFrame extends BaseContinuation {
    public Object a;
    public int c;
    public final DistinctUntilChangedCollector owner;

    protected EmitFrame(DistinctUntilChangedCollector owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.a = result;
        this.c |= Integer.MIN_VALUE;
        return owner.emit(null, this);
    }
}
