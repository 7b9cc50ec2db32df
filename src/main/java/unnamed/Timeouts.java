/*
 * Immutable set of six long durations, from connect timeout to keep-alive, compared field by field
 * in declaration order and hashed by folding each field into a running hash with 31 as the
 * multiplier.
 */
package unnamed;

public final class Timeouts {
    public final long connectTimeout;
    public final long readTimeout;
    public final long writeTimeout;
    public final long callTimeout;
    public final long pingInterval;
    public final long keepAliveDuration;

    public Timeouts(long connectTimeout, long readTimeout, long writeTimeout, long callTimeout,long pingInterval, long keepAliveDuration) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.callTimeout = callTimeout;
        this.pingInterval = pingInterval;
        this.keepAliveDuration = keepAliveDuration;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Timeouts)) return false;

        Timeouts o = (Timeouts) other;
        int i = Files.value;
        // Each field goes through Floats.same, and the first mismatch returns false.
        if (!Floats.same(this.connectTimeout, o.connectTimeout)) return false;
        if (!Floats.same(this.readTimeout, o.readTimeout)) return false;
        if (!Floats.same(this.writeTimeout, o.writeTimeout)) return false;
        if (!Floats.same(this.callTimeout, o.callTimeout)) return false;
        if (!Floats.same(this.pingInterval, o.pingInterval)) return false;
        return Floats.same(this.keepAliveDuration, o.keepAliveDuration);
    }

    public int hashCode() {
        int i = Files.value;
        // Hashing starts from connectTimeout's hash times 31, mixes in read, write, call and ping
        // in turn, then adds keepAliveDuration's hash unmultiplied.
        int h = Hashing.mix(Hashing.mix(Hashing.mix(Hashing.mix(Long.hashCode(this.connectTimeout) * 31, 31, this.readTimeout), 31, this.writeTimeout), 31, this.callTimeout), 31, this.pingInterval);
        return Long.hashCode(this.keepAliveDuration) + h;
    }
}
