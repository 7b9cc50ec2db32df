/*
 * An immutable set of fifteen limits, passed around as one object. Only some of them are editable
 * through SpamLimits; the others reach a new configuration by copying.
 */
package unnamed;

/** The limits of ChatRateLimiter's repeat checks and fingerprints. */
public final class ThrottleSettings {
    public final int minRepeatCheckLength;
    /**
     * A fraction: SpamLimits writes repeatedCharsPercent / 100 here and reads it back multiplied
     * by 100 and rounded, so 0.8 shows as 80.
     */
    public final double repeatedCharRatio;
    public final int minDuplicateCheckLength;
    /**
     * Filled the same way from nearCopyPercent, so 75 percent is stored as 0.75.
     */
    public final double similarityThreshold;
    public final int maxDuplicates;
    public final int maxCrossUserDuplicates;
    /**
     * maxUserFingerprints, maxGlobalFingerprints, minDuplicateCheckLength and every field from
     * maxInputLength down have no slider; SpamLimits.toConfig copies them unchanged from the base
     * configuration.
     */
    public final int maxUserFingerprints;
    public final int maxGlobalFingerprints;
    public final int minCrossUserLength;
    /**
     * Milliseconds. SpamLimits shows this value in whole minutes, so 150000 reads back as 2 and
     * loses the half minute.
     */
    public final long maxTimeDeltaMillis;
    public final int maxInputLength;
    public final int maxCodePoints;
    public final int maxSpans;
    public final int minSpanLength;
    public final double ngramThreshold;

    public ThrottleSettings(int minRepeatCheckLength, double repeatedCharRatio, int minDuplicateCheckLength,
            double similarityThreshold, int maxDuplicates, int maxCrossUserDuplicates, int maxUserFingerprints,
            int maxGlobalFingerprints, int minCrossUserLength, long maxTimeDeltaMillis, int maxInputLength,
            int maxCodePoints, int maxSpans, int minSpanLength, double ngramThreshold) {
        this.minRepeatCheckLength = minRepeatCheckLength;
        this.repeatedCharRatio = repeatedCharRatio;
        this.minDuplicateCheckLength = minDuplicateCheckLength;
        this.similarityThreshold = similarityThreshold;
        this.maxDuplicates = maxDuplicates;
        this.maxCrossUserDuplicates = maxCrossUserDuplicates;
        this.maxUserFingerprints = maxUserFingerprints;
        this.maxGlobalFingerprints = maxGlobalFingerprints;
        this.minCrossUserLength = minCrossUserLength;
        this.maxTimeDeltaMillis = maxTimeDeltaMillis;
        this.maxInputLength = maxInputLength;
        this.maxCodePoints = maxCodePoints;
        this.maxSpans = maxSpans;
        this.minSpanLength = minSpanLength;
        this.ngramThreshold = ngramThreshold;
    }
}
