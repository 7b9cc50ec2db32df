/*
 * Static helpers: an equality that accepts nulls, and a trimmer that cuts a throwable's trace in
 * place and returns the same throwable.
 */
package unnamed;

import java.util.Objects;

/** Checks on values and parameters. */
public final class ParameterChecks {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Drops the stack frames up to the last one in the named class, so the trace starts at the caller. */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (className.equals(stack[i].getClassName())) {
                last = i;
            }
        }
        // last stays -1 when no frame matches, so the copy starts at 0 and the trace is kept
        // whole; e.g. frames [A, Named, Named, Caller] with Named as the class give [Caller].
        throwable.setStackTrace(java.util.Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
