/*
 * Continuation for SuspendWorker.doWork that stores the resume value, flags itself resumed, then
 * re-enters doWork.
 */
package unnamed;

public final class SuspendCallContinuation extends BaseContinuation {

    public Object result;

    public int state;
    public final SuspendWorker host;

    public SuspendCallContinuation(SuspendWorker host, BaseContinuation parent) {
        super(parent);
        this.host = host;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Set the sign bit to mark this continuation as resumed
        this.state |= 0x80000000;
        // Re-enters doWork with only this continuation supplied; the other arguments are null or
        // zero.
        return host.doWork(null, 0.0F, null, this);
    }
}
