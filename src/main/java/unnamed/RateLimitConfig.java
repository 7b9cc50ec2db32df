/*
 * Bundles one limiter's settings. The three bucket settings are read in the order messages,
 * characters, links, and RateTracker keeps that order as bucket indexes 0 to 2. Nothing is checked
 * here, so a zero window or refill is stored as it is.
 */
package unnamed;

/** ChatRateLimiter's configuration: its three buckets, repeat checks, window and caps. */
public final class RateLimitConfig {
    public final TokenBucketParams messages;
    public final TokenBucketParams characters;
    public final TokenBucketParams links;
    public final ThrottleSettings throttle;
    public final long windowMillis;
    public final int maxUsers;
    public final int maxDecisions;

    public RateLimitConfig(TokenBucketParams messages, TokenBucketParams characters, TokenBucketParams links,
            ThrottleSettings throttle, long windowMillis, int maxUsers, int maxDecisions) {
        this.messages = messages;
        this.characters = characters;
        this.links = links;
        this.throttle = throttle;
        this.windowMillis = windowMillis;
        this.maxUsers = maxUsers;
        this.maxDecisions = maxDecisions;
    }
}
