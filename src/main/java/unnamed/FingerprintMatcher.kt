/*
 * Compares texts as code-point arrays. matchAtShift finds the longest aligned common run at one
 * offset and can claim it, so later calls at other offsets skip those positions.
 */
package unnamed

/** The first maxInputLength code points of text. */
fun extractCodePoints(maxInputLength: Int, text: String): IntArray =
    text.codePoints().limit(maxInputLength.toLong()).toArray()

/**
 * The longest run of positions i in [start, end) where b[i] equals a[i + shift] and neither side
 * is used yet; runs shorter than minLength count as none. With mark, that run is marked used.
 */
fun matchAtShift(
    a: IntArray, b: IntArray, shift: Int, start: Int, end: Int,
    usedA: BooleanArray, usedB: BooleanArray, minLength: Int, mark: Boolean
): Int {
    var bestLen = 0
    var bestStart = start
    var run = 0
    for (i in start until end) {
        // i + shift must stay inside a and usedA for the whole range.
        if (!usedB[i] && !usedA[i + shift] && b[i] == a[i + shift]) {
            run++
            if (run > bestLen) {
                bestLen = run
                // E.g. matches at i = 3, 4, 5 give run 3 at i = 5, so bestStart = 3.
                bestStart = i - run + 1
            }
        } else {
            run = 0
        }
    }
    if (bestLen < minLength) return 0
    if (mark) {
        for (i in bestStart until bestStart + bestLen) {
            usedB[i] = true
            usedA[i + shift] = true
        }
    }
    return bestLen
}
