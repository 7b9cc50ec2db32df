/*
 * One shared immutable empty map, so callers need not allocate their own.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class EmptyState {
    public static final Map<Object, Object> INSTANCE = Collections.emptyMap();
}
