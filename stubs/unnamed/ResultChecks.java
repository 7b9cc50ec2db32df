/*
 * Hands straight to Kotlin's throwOnFailure.
 */
package unnamed;

import kotlin.ResultKt;

/** Throws the failure a raw coroutine result holds. */
public final class ResultChecks {
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
