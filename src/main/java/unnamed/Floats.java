/*
 * Offers a static exact-equality test on two long values.
 */
package unnamed;

public final class Floats {
    public static boolean same(long a, long b) {
        return a == b;
    }
}
