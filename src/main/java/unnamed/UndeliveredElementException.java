/*
 * An unchecked exception that keeps both a message and the original failure as its cause.
 */
package unnamed;

/** A failure of an undelivered-element handler. */
public final class UndeliveredElementException extends RuntimeException {
    public UndeliveredElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
