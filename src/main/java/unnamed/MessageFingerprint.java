/*
 * A plain holder: the constructor keeps the given arrays themselves, with no copy, so a later
 * change to them shows through the fingerprint.
 */
package unnamed;

/** A message's time, its (cut) code points and its sorted distinct trigram hashes. */
public final class MessageFingerprint {
    public final long time;
    public final int[] codePoints;
    public final int[] trigrams;

    public MessageFingerprint(long time, int[] codePoints, int[] trigrams) {
        this.time = time;
        this.codePoints = codePoints;
        this.trigrams = trigrams;
    }
}
