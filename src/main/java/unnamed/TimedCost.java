/*
 * One charge; cost is indexed like the tracker's buckets, in the order messages, characters,
 * links.
 */
package unnamed;

/** One charged message: its time and its cost in each bucket. */
public final class TimedCost {
    public final long time;
    public final double[] cost;

    public TimedCost(long time, double[] cost) {
        this.time = time;
        this.cost = cost;
    }
}
