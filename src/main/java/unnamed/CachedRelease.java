/*
 * Holds a fetched release together with its etag and the fetch time in milliseconds, as an
 * immutable value whose equality, hash and text form cover all three fields.
 */
package unnamed;

public final class CachedRelease {
    public final Release release;
    public final String etag;
    public final long fetchedAtMillis;

    public CachedRelease(Release release, String etag, long fetchedAtMillis) {
        this.release = release;
        this.etag = etag;
        this.fetchedAtMillis = fetchedAtMillis;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CachedRelease cr)) return false;
        // Release is dereferenced directly here and in hashCode, so it must be non-null; etag may
        // be null and is compared through ParameterChecks.areEqual.
        return this.release.equals(cr.release) &&
                ParameterChecks.areEqual(this.etag, cr.etag) &&
                this.fetchedAtMillis == cr.fetchedAtMillis;
    }

    public int hashCode() {
        int result = this.release.hashCode();
        result = 31 * result + (this.etag == null ? 0 : this.etag.hashCode());
        result = 31 * result + Long.hashCode(this.fetchedAtMillis);
        return result;
    }

    public String toString() {
        return "CachedRelease(release=" + this.release + ", etag=" + this.etag + ", fetchedAtMillis=" + this.fetchedAtMillis + ")";
    }
}
