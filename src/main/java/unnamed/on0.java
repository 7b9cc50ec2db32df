package unnamed;

import java.util.Collection;

/** Collection helpers: counter overflows, and a size guess for sizing a copy. */
public final class on0 {
    public static void l() {
        throw new ArithmeticException("Count overflow has happened.");
    }

    public static void m() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static int d(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
