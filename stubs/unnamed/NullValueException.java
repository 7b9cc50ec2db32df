package unnamed;

/** A null where a value was required. */
public final class NullValueException extends NullPointerException {
}
