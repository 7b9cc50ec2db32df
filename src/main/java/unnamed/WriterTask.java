/*
 * Task with two modes chosen by the constructor: a stream cleanup pass or a writer step. Cleanup
 * scans the stream's segments and either evicts one idle segment and closes its socket or returns
 * how long until the next one expires. The writer mode writes one item and reports whether more
 * remain. The result is a delay in nanoseconds: 0 after work was done and -1 when nothing is left.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;

public final class WriterTask extends Task {
    public final int kind;
    public final Object target;

    public WriterTask(Stream stream, String str) {
        super(str, true);
        this.kind = 0;
        this.target = stream;
    }

    @Override
    public final long runOnce() {
        switch (this.kind) {
            case 0:
                Stream stream = (Stream) this.target;
                long now = System.nanoTime();
                long keepAliveNanos = stream.keepAliveNanos;
                // A segment qualifies when idleAt < expiredAt, that is, when it has been idle for
                // at least keepAliveNanos; with now 1000 and keep-alive 300, expiredAt is 701, so
                // idleAt 700 qualifies and 701 does not.
                long expiredAt = (now - keepAliveNanos) + 1;
                Iterator it = stream.segments.iterator();
                long oldestIdleAt = Long.MAX_VALUE;
                int idleCount = 0;
                Segment oldest = null;
                long evictIdleAt = expiredAt;
                int inUseCount = 0;
                Segment toEvict = null;
                // Finds the segment idle past the keep-alive the longest, and the oldest idle one overall
                while (it.hasNext()) {
                    Segment candidate = (Segment) it.next();
                    synchronized (candidate) {
                        // Segments with active users only count toward inUseCount and are never evicted.
                        if (stream.activeCount(candidate, now) > 0) {
                            inUseCount++;
                        } else {
                            long idleAt = candidate.idleAtNanos;
                            if (idleAt < evictIdleAt) {
                                toEvict = candidate;
                                evictIdleAt = idleAt;
                            }
                            idleCount++;
                            if (idleAt < oldestIdleAt) {
                                oldest = candidate;
                                oldestIdleAt = idleAt;
                            }
                        }
                    }
                }
                // With more than five idle segments the oldest one goes even if it has not expired
                if (toEvict == null && idleCount > 5) {
                    toEvict = oldest;
                    evictIdleAt = oldestIdleAt;
                }
                if (toEvict == null) {
                    if (oldest != null) {
                        // Nothing has expired, so the wait is the time left until the oldest idle
                        // segment reaches its keep-alive; for example idle at 800, keep-alive 300
                        // and now 1000 give 100.
                        return oldestIdleAt + keepAliveNanos - now;
                    }
                    return inUseCount > 0 ? keepAliveNanos : -1L;
                }
                synchronized (toEvict) {
                    // The segment is checked again under its lock, because users may have joined
                    // or its idle time may have changed since the scan; if so, nothing is evicted
                    // and 0 is returned.
                    if (!toEvict.users.isEmpty() || toEvict.idleAtNanos != evictIdleAt) {
                        return 0L;
                    }
                    toEvict.retired = true;
                    stream.segments.remove(toEvict);
                }
                // The socket is closed outside the segment's lock, once the segment is already
                // retired and removed from the list.
                Closer.closeQuietly(toEvict.socket);
                // Once the last segment is gone, a pending bucket action is cancelled, and if one
                // was pending the bucket's runner is woken.
                if (stream.segments.isEmpty()) {
                    Bucket bucket = stream.bucket;
                    synchronized (bucket.runner) {
                        if (bucket.cancelPending()) {
                            bucket.runner.wake(bucket);
                        }
                    }
                }
                return 0L;
            default:
                Writer writer = (Writer) this.target;
                try {
                    if (writer.writeNext()) {
                        return 0L;
                    }
                    return -1L;
                } catch (IOException e) {
                    // An IOException is passed to Writer.fail and the task returns -1.
                    Writer.fail(writer, e, null, 2);
                    return -1L;
                }
        }
    }

    public WriterTask(Writer writer) {
        super(FormatKt.concat(new StringBuilder(), writer.name, " writer"), true);
        this.kind = 1;
        this.target = writer;
    }
}
