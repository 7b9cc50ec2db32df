/*
 * Keeps one sender's three bucket levels and the charges not yet folded into them. prune moves old
 * charges into levels: it refills up to each charge's time, subtracts the charge's cost and
 * advances lastTime. refill takes the array to change, so a caller can replay history on a copy
 * while levels stays untouched.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One user's token buckets. levels are the bucket levels at lastTime, before the entries in
 * history; evaluateRate replays history on a copy of them.
 */
public final class RateTracker {
    public final List<TokenBucketParams> limits;
    public final double[] levels;
    public final ArrayList<TimedCost> history = new ArrayList<>();
    public Long lastTime;

    public RateTracker(RateLimitConfig config) {
        // This order fixes the bucket indexes (0 messages, 1 characters, 2 links), which each
        // TimedCost.cost must follow.
        this.limits = Arrays.asList(config.messages, config.characters, config.links);
        this.levels = new double[limits.size()];
        for (int j = 0; j < levels.length; j++) {
            levels[j] = limits.get(j).capacity;
        }
    }

    /** Adds what each bucket regained from last to time, up to its capacity. */
    public void refill(double[] levels, Long last, long time) {
        // With no earlier time there is nothing to regain, and a time at or before last adds
        // nothing, so refill never lowers a level.
        if (last == null || time <= last) return;
        double seconds = (time - last) / 1000.0;
        for (int j = 0; j < levels.length; j++) {
            TokenBucketParams p = limits.get(j);
            // E.g. capacity 10, refill 0.5 a second, level 3, 4 s later: 3 + 2 = 5; after 20 s the
            // level stops at 10.
            levels[j] = Math.min(p.capacity, levels[j] + seconds * p.refillPerSecond);
        }
    }

    /** Folds the entries older than cutoff into levels, so the replay starts after them. */
    public void prune(long cutoff) {
        // history is kept in time order, so the loop stops at the first entry not older than
        // cutoff.
        while (!history.isEmpty() && history.get(0).time < cutoff) {
            TimedCost oldest = history.remove(0);
            refill(levels, lastTime, oldest.time);
            for (int j = 0; j < levels.length; j++) {
                levels[j] -= oldest.cost[j];
            }
            lastTime = oldest.time;
        }
    }
}
