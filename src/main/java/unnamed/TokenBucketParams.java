/*
 * Two doubles stored as given; an empty bucket fills back in capacity / refillPerSecond seconds,
 * e.g. 10 / 0.5 = 20.
 */
package unnamed;

/** A token bucket: how much it holds and how much comes back each second. */
public final class TokenBucketParams {
    public final double capacity;
    public final double refillPerSecond;

    public TokenBucketParams(double capacity, double refillPerSecond) {
        this.capacity = capacity;
        this.refillPerSecond = refillPerSecond;
    }
}
