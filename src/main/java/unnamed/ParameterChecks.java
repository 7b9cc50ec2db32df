package unnamed;

import java.util.Objects;

/** Checks on values and parameters. */
public final class ParameterChecks {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
