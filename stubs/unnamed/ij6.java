package unnamed;

/** Throws the failure a raw coroutine result holds (ResultChecks under its short name). */
public final class ij6 {
    public static void d(Object result) {
        ResultChecks.throwOnFailure(result);
    }
}
