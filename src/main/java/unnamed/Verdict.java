/*
 * One outcome that allows the message and six that refuse it: three for repeats and three for
 * rates.
 */
package unnamed;

/** What ChatRateLimiter decided about one message. */
public enum Verdict {
    ALLOWED,
    REPEATED_CHARACTERS,
    REPEATED_MESSAGE,
    REPEATED_ACROSS_USERS,
    MESSAGE_RATE,
    CHARACTER_RATE,
    LINK_RATE
}
