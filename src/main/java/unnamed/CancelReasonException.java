/*
 * Cancellation exception carrying an integer code that is set once and publicly readable.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class CancelReasonException extends CancellationException {

    public final int code;

    public CancelReasonException(final int code) {
        this.code = code;
    }

}
