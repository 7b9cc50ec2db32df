/*
 * A holder for the repeat check's result; spans is a raw List, so its element type is not checked.
 */
package unnamed;

import java.util.List;

/** The spans isSimilar matched, their total length and that total over the longer text. */
public final class RepeatResult {
    public final List spans;
    public final int total;
    public final double ratio;

    public RepeatResult(List spans, int total, double ratio) {
        this.spans = spans;
        this.total = total;
        this.ratio = ratio;
    }
}
