/*
 * The tracker is built from the owner's config at construction, so replacing that config later
 * leaves existing trackers on the old limits.
 */
package unnamed;

/** What ChatRateLimiter keeps per sender: the rate buckets and the recent fingerprints. */
public final class UserState {
    public final RateTracker tracker;
    public final BoundedDeque fingerprints = new BoundedDeque();

    public UserState(ChatRateLimiter owner) {
        this.tracker = new RateTracker(owner.config);
    }
}
