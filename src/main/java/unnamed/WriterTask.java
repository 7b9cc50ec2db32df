package unnamed;

import java.io.IOException;
import java.util.Iterator;

/**
 * The constructor decides the role: kind 0 evicts idle segments from a Stream, kind 1 drives a
 * Writer. runOnce returns 0 to run again at once and -1 when there is nothing left to do.
 */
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
                long jNanoTime = System.nanoTime();
                long j = stream.keepAliveNanos;
                // A segment counts as expired when idleAtNanos <= now − keepAlive. For example,
                // with keepAlive 5 s and now at 100 s, a segment idle since 95 s qualifies.
                long j2 = (jNanoTime - j) + 1;
                Iterator it = stream.segments.iterator();
                long j3 = Long.MAX_VALUE;
                int i = 0;
                Segment segment = null;
                long j4 = j2;
                int i2 = 0;
                Segment segment2 = null;
                // Finds the segment idle past the keep-alive the longest, and the oldest idle one overall
                while (it.hasNext()) {
                    Segment segment3 = (Segment) it.next();
                    synchronized (segment3) {
                        // Segments with active users only count toward i2 and are never evicted.
                        if (stream.activeCount(segment3, jNanoTime) > 0) {
                            i2++;
                        } else {
                            long j5 = segment3.idleAtNanos;
                            if (j5 < j4) {
                                segment2 = segment3;
                                j4 = j5;
                            }
                            i++;
                            if (j5 < j3) {
                                segment = segment3;
                                j3 = j5;
                            }
                        }
                    }
                }
                // With more than five idle segments the oldest one goes even if it has not expired
                if (segment2 == null && i > 5) {
                    segment2 = segment;
                    j4 = j3;
                }
                if (segment2 == null) {
                    if (segment != null) {
                        // Nothing has expired yet. The wait is until the oldest idle segment
                        // reaches the keep-alive: its idle time + keepAlive − now.
                        return j3 + j - jNanoTime;
                    }
                    // If only busy segments exist, check again after one keep-alive. If there are
                    // no segments at all, return -1.
                    return i2 > 0 ? j : -1L;
                }
                synchronized (segment2) {
                    // Checked again under the lock because a user may have taken the segment since
                    // the scan. If so, return 0 so the scan repeats at once.
                    if (!segment2.users.isEmpty() || segment2.idleAtNanos != j4) {
                        return 0L;
                    }
                    segment2.retired = true;
                    stream.segments.remove(segment2);
                }
                // The socket is closed after leaving the segment lock.
                Closer.closeQuietly(segment2.socket);
                // After the last segment is removed, pending bucket work is cancelled, and the
                // runner is woken only if cancelPending reports true.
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
                    // An IOException fails the writer and ends this task.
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
