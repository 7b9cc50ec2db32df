/*
 * Pairs a user id with a message fingerprint, both stored as given.
 */
package unnamed;

public final class UserFingerprint {
    public final String userId;
    public final MessageFingerprint fingerprint;

    public UserFingerprint(String userId, MessageFingerprint fingerprint) {
        this.userId = userId;
        this.fingerprint = fingerprint;
    }
}
