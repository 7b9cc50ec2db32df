/*
 * Carries the details of a failed release request as public final fields set once by the
 * constructor, so handlers can read kind, retryable and the rest without parsing the message.
 */
package unnamed;

import java.util.List;

/**
 * A failed release request: its kind, the sources it concerns, whether a retry may help, the HTTP
 * code, and for a rate limit the time (ms) it lifts. The last argument marks the ones left at their
 * defaults (bit 4 retryAt and so on), which are null.
 */
public class DownloadException extends Exception {
    public final ErrorKind kind;
    public final List<String> sources;
    public final boolean retryable;
    /**
     * Boxed so that a missing HTTP code or rate-limit time can be null.
     */
    public final Integer code;
    public final Long retryAt;

    public DownloadException(String message, ErrorKind kind, List<String> sources, boolean retryable, Integer code, Long retryAt, Throwable cause, int defaults) {
        super(message, cause);
        this.kind = kind;
        this.sources = sources;
        this.retryable = retryable;
        this.code = code;
        this.retryAt = retryAt;
    }
}
