package unnamed;

import kotlin.jvm.functions.Function1;

/** A function of one argument (Function1 by its readable name). */
public interface ChangeCallback extends Function1<Object, Object> {
}
