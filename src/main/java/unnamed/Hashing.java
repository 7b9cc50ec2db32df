/*
 * Folds a long into a running data class hash: Long.hashCode XORs the long's two halves, and int
 * overflow simply wraps.
 */
package unnamed;

public final class Hashing {
    /** One step of a data class hash: adds the long's hash to the running value, then multiplies. */
    public static int mix(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }
}
