/*
 * Tracks whether a node is registered in a shared pool, with one static lock guarding the state.
 * enter registers the node only when it has a timeout or a deadline, moving depth from 0 to 1.
 * exit resets depth to 0 and returns true only if depth was 2; if it was 1, it removes the node
 * from the pool. enter and exit must alternate.
 */
package unnamed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PooledSegment extends Node {
    public static PooledSegment head;
    public static final PoolHolder segmentPool;

    public static final ReentrantLock poolLock;
    public static final Condition poolCondition;
    public int index=-1;

    public long timeout;

    public int depth;

    public final void enter() {
        boolean hasDeadline = this.hasDeadline;

        // With neither a timeout nor a deadline nothing is registered and depth stays 0, so a
        // later exit returns false.
        if (this.timeoutNanos != 0 || hasDeadline) {
            ReentrantLock reentrantLock = poolLock;
            reentrantLock.lock();
            try {
                if (this.depth != 0) {
                    throw new IllegalStateException("Unbalanced enter/exit");
                }
                this.depth = 1;
                Objects.enqueue(this);
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    public final boolean exit() {
        ReentrantLock lock = poolLock;
        lock.lock();
        try {
            int oldDepth = this.depth;
            this.depth = 0;
            if (oldDepth == 1) {
                segmentPool.remove(this);
                return false;
            }
            return oldDepth == 2;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onReleased() {
    }

    public static final long MAX_SEGMENT_IDLE_MS=60_000L;
    /**
     * 60000 ms times 10^6 gives 6 * 10^10 nanoseconds, which does not fit in an int and relies on
     * the long arithmetic started by 60_000L.
     */
    public static final long MAX_SEGMENT_IDLE_NANOS=MAX_SEGMENT_IDLE_MS*1000*1000;

    static {
        PoolHolder pool = new PoolHolder();
        pool.items = new PooledSegment[8];
        segmentPool = pool;
        poolLock = new ReentrantLock();
        poolCondition = poolLock.newCondition();
    }

}
