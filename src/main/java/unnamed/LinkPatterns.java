/*
 * Holds one shared pattern for spotting links in text; both branches run on to the next
 * whitespace, so in "a.io/x," the trailing comma is part of the match.
 */
package unnamed;

public final class LinkPatterns {
    /** A web link: a scheme or www., or a bare domain with a common top-level name. */
    public static final TextPattern LINK = new TextPattern(
            "(?i)\\b(?:https?://|www\\.)\\S+|\\b[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|net|org|io|me|co|app|xyz|info|ly)\\b\\S*");
}
