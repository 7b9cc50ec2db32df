/*
 * Its constants key the cooldowns that ReleaseDownloads checks before a request.
 */
package unnamed;

/** The kinds of request made to a release source; each has its own cooldown. */
public enum RequestInfo {
    LatestRelease,
    AssetDownload
}
