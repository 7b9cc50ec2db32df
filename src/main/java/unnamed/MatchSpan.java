package unnamed;

/** A run of matching code points: b's offset against a, and the run's length. */
public final class MatchSpan {
    public final int shift;
    public final int length;

    public MatchSpan(int shift, int length) {
        this.shift = shift;
        this.length = length;
    }
}
