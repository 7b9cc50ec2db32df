/*
 * A DownloadException carries one of these constants in its kind field.
 */
package unnamed;

/** Why a release request failed. */
public enum ErrorKind {
    Unreachable,
    InsecureRedirect,
    ResumeRejected,
    RateLimited,
    InvalidRange,
    Incomplete,
    NotFound,
    ServerError,
    HttpError
}
