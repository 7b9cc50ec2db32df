package unnamed;

/** Failed checks (q for a requirement, m for an illegal state); an instance is a type index. */
public final class z8 {
    public final int index;

    public z8(int index) {
        this.index = index;
    }

    public static void q(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m(String message) {
        throw new IllegalStateException(message);
    }
}
