/*
 * A LinkedHashMap in access order whose cap is chosen from a RateLimitConfig by kind; after each
 * insert, removeEldestEntry drops the least recently read or written entry once the size exceeds
 * the cap.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry past its cap: the config's maxUsers for kind 0
 * (users), maxDecisions for kind 1 (cached decisions).
 */
public final class BoundedMap extends LinkedHashMap<Object, Object> {
    private final int cap;

    public BoundedMap(RateLimitConfig config, int kind) {
        super(16, 0.75f, true);
        this.cap = kind == 0 ? config.maxUsers : config.maxDecisions;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > cap;
    }
}
