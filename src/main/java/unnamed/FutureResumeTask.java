/*
 * Resumes a continuation with the outcome of a pending result when run, in one of two ways chosen
 * by kind. In both ways a cancelled result cancels the continuation, a value resumes it directly,
 * and an execution failure resumes it with a FailureResult wrapping the cause. Kind 0 blocks on
 * get itself and deals with interrupts; any other kind leaves the waiting to FutureUtils.await.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

public final class FutureResumeTask implements Runnable {
    public final int kind;
    public final PendingResult blockingStatus;
    public final Continuation cont;

    public FutureResumeTask(PendingResult pendingResult, Continuation continuation, int i) {
        this.kind = i;
        this.blockingStatus = pendingResult;
        this.cont = continuation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Continuation continuation = this.cont;
        PendingResult pendingResult = this.blockingStatus;
        switch (i) {
            case 0:
                if (!pendingResult.isCancelled()) {
                    // Waits through interrupts and restores the interrupt flag afterwards
                    boolean z = false;
                    Object r1;
                    // Each InterruptedException loops back into get, so the continuation still
                    // gets the real outcome; any other throwable is rethrown unchanged after the
                    // flag is restored, and the continuation is not resumed in that case.
                    while (true) {
                        try {
                            r1 = pendingResult.get();
                            break;
                        } catch (InterruptedException th3) {
                            z = true;
                        } catch (ExecutionException e) {
                            if (z) {
                                Thread.currentThread().interrupt();
                            }
                            Throwable cause = e.getCause();
                            continuation.resumeWith(new FailureResult(cause));
                            return;
                        } catch (Throwable th4) {
                            if (z) {
                                Thread.currentThread().interrupt();
                            }
                            throw th4;
                        }
                    }
                    if (z) {
                        Thread.currentThread().interrupt();
                    }
                    continuation.resumeWith(r1);
                    return;
                } else {
                    continuation.cancel(null);
                    return;
                }
            default:
                if (pendingResult.isCancelled()) {
                    continuation.cancel(null);
                    return;
                }
                try {
                    continuation.resumeWith(FutureUtils.await(pendingResult));
                    return;
                } catch (ExecutionException th7) {
                    Throwable cause2 = th7.getCause();
                    // A null cause is not wrapped: a NullValueException is thrown instead, with
                    // its stack trace passed through ParameterChecks.sanitizeStackTrace, and the
                    // continuation is left unresumed.
                    if (cause2 != null) {
                        continuation.resumeWith(new FailureResult(cause2));
                        return;
                    } else {
                        NullValueException nullValueException = new NullValueException();
                        ParameterChecks.sanitizeStackTrace(nullValueException, ParameterChecks.class.getName());
                        throw nullValueException;
                    }
                }
        }
    }
}
