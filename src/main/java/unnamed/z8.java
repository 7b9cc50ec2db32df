package unnamed;

/** Failed checks: q for a requirement, m for an illegal state. */
public final class z8 {
    public static void q(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m(String message) {
        throw new IllegalStateException(message);
    }
}
