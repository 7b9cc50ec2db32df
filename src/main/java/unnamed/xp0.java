package unnamed;

/** A failure of an undelivered-element handler. */
public final class xp0 extends RuntimeException {
    public xp0(String message, Throwable cause) {
        super(message, cause);
    }
}
