package unnamed;

import kotlin.jvm.functions.Function0;

/** A function of no arguments (Function0 by its readable name). */
public interface TimeSource extends Function0<Object> {
}
