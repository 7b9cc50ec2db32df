/*
 * A checked exception that carries only its cause, such as the IOException that CodecAdapter
 * wraps.
 */
package unnamed;

/** A value could not be read. */
public final class CodecException extends Exception {
    public CodecException(Throwable cause) {
        super(cause);
    }
}
