/*
 * Keeps what is needed to continue a download. save writes the ResumeInfo as a Properties file
 * beside the part file and load reads it back. reset and invalidRange delete both, so the next
 * attempt starts from the beginning. remaining is volatile so a value from setOffset is seen
 * across threads.
 */
package unnamed

import java.io.File
import java.util.Properties

/**
 * A download's saved state: the part file, the resume info beside it (partFile() is that info
 * file), the bytes still to come, and the release cooldowns (a kind-8 TaggedWrapper).
 */
class DownloadState(@JvmField val part: File, @JvmField val cooldownTracker: TaggedWrapper) {
    @Volatile var remaining: Long = -1
        private set

    fun partFile(): File = File(part.path + ".resume")

    fun setOffset(remaining: Long) {
        this.remaining = remaining
    }

    fun save(info: ResumeInfo) {
        val props = Properties()
        props["source"] = info.source
        props["asset"] = info.assetName
        props["validator"] = info.validator
        // length is stored only when known; load turns a missing or unparsable value back into
        // null.
        info.length?.let { props["length"] = it.toString() }
        partFile().outputStream().use { props.store(it, null) }
    }

    fun load(): ResumeInfo? {
        val file = partFile()
        if (!file.isFile) return null
        val props = Properties().apply { file.inputStream().use { load(it) } }
        return ResumeInfo(props.getProperty("source"), props.getProperty("asset"), props.getProperty("validator"), props.getProperty("length")?.toLongOrNull())
    }

    /** Drops the part and its resume info, so the next attempt starts over. */
    fun reset() {
        part.delete()
        partFile().delete()
        remaining = -1
    }

    fun invalidRange(source: ReleaseSource, file: File): DownloadException {
        // Resetting first means the retry this error allows begins from scratch.
        reset()
        file.delete()
        return DownloadException("${source.id} sent a range that does not fit the saved download.", ErrorKind.InvalidRange, listOf(source.displayName), true, null, null, null, 224)
    }
}
