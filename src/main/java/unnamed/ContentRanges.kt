/*
 * Interprets HTTP range and rate-limit headers for downloads. parse reads a Content-Range value,
 * and parseLength reads the length from an unsatisfiable-range answer. validate checks a response
 * against the offset requested and any saved total, then returns a DownloadPlan or null.
 * RateLimits.classify turns a failed status and its headers into a DownloadException with an error
 * kind and a retry time.
 */
package unnamed

/** A 206 response's byte range; total is null when the server gave "*". */
class ContentRange(@JvmField val start: Long, @JvmField val end: Long, @JvmField val total: Long?)

/** The full size (or 0 when unknown) and how many bytes this response may carry (null: any). */
class DownloadPlan(@JvmField val total: Long, @JvmField val limit: Long?)

object ContentRanges {
    private val RANGE = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")
    private val LENGTH = Regex("""bytes \*/(\d+)""")

    @JvmStatic
    fun parse(header: String?): ContentRange? {
        // The whole trimmed header must match; a null header, another unit, or a number too large
        // for Long gives null.
        val m = RANGE.matchEntire(header?.trim() ?: return null) ?: return null
        val start = m.groupValues[1].toLongOrNull() ?: return null
        val end = m.groupValues[2].toLongOrNull() ?: return null
        val total = m.groupValues[3].let { if (it == "*") null else it.toLongOrNull() ?: return null }
        // Example: "bytes 0-99/100" passes, but "bytes 0-100/100" fails, because the last byte
        // index must be below the total.
        if (end < start || (total != null && end >= total)) return null
        return ContentRange(start, end, total)
    }

    /** The length of an unsatisfiable-range answer, "bytes *\/length". */
    @JvmStatic
    fun parseLength(header: String?): Long? = header?.let { LENGTH.matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull()

    /**
     * Checks a response against what was asked: a range must start at the offset, agree with the
     * body length and with the length saved for this download. Null when they disagree.
     */
    @JvmStatic
    fun validate(range: ContentRange?, contentLength: Long, offset: Long, savedLength: Long?): DownloadPlan? {
        if (range == null) {
            // A whole-body answer: the body length is both the total and the limit; an unknown
            // length (-1) gives total 0 and no limit.
            return if (contentLength >= 0) DownloadPlan(contentLength, contentLength) else DownloadPlan(0, null)
        }
        if (range.start != offset) return null
        // Both ends are inclusive, so bytes 100-199 give a count of 100.
        val count = range.end - range.start + 1
        if (contentLength >= 0 && contentLength != count) return null
        // A total of * falls back to the saved length, then to 0; a server total that differs from
        // the saved length makes validate return null.
        val total = range.total ?: savedLength ?: 0L
        if (savedLength != null && total != savedLength) return null
        return DownloadPlan(total, count)
    }
}

object RateLimits {
    /**
     * Classifies a failed response. A 403 or 429 with Retry-After, or with no requests remaining,
     * is a rate limit lifting at the Retry-After delay or the reset time (seconds since 1970).
     */
    @JvmStatic
    fun classify(source: ReleaseSource, code: Int, message: String?, retryAfter: String?, remaining: String?, reset: String?, nowMs: Long): DownloadException {
        val sources = listOf(source.displayName)
        if (code == 403 || code == 429) {
            // Retry-After is read only as whole seconds added to nowMs; a date value fails
            // toLongOrNull and falls through to the reset time, which is used only when remaining
            // is 0.
            val retryAt = retryAfter?.trim()?.toLongOrNull()?.let { nowMs + it * 1000 }
                ?: if (remaining?.trim() == "0") reset?.trim()?.toLongOrNull()?.let { it * 1000 } else null
            // A 429 is always classed as rate limited, with a null retry time when none was given;
            // a 403 is classed that way only when a retry time was found.
            if (retryAt != null || code == 429) {
                return DownloadException("${source.id} is rate limited.", ErrorKind.RateLimited, sources, true, code, retryAt, null, 64)
            }
        }
        val kind = when {
            code == 404 -> ErrorKind.NotFound
            code >= 500 -> ErrorKind.ServerError
            else -> ErrorKind.HttpError
        }
        // The message is trimmed, so a null message gives, for example, "id answered 404" with no
        // trailing space.
        return DownloadException("${source.id} answered $code ${message ?: ""}".trim(), kind, sources, code >= 500, code, null, null, 96)
    }
}
