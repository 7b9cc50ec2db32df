/*
 * Bridges a resumable asset download from OkHttp's callback style into a suspend call. download
 * builds the request and enqueues a callback object that holds the continuation, then suspends
 * until that continuation is resumed. Cancelling the caller cancels the HTTP call.
 */
package unnamed

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

/** OkHttp's callback for one request. */
interface ResponseCallback : Callback

object ReleaseDownloads {
    /**
     * Downloads the asset into the state's part file: resumes from the part's length with a Range
     * header and the saved validator as If-Range, enqueues a GitHubReleaseDownloader and waits for
     * it. While a persisted rate-limit cooldown holds, it fails without sending anything.
     */
    suspend fun download(
        client: OkHttpClient,
        source: ReleaseSource,
        assetName: String,
        state: DownloadState,
        progress: ChangeCallback?
    ) {
        val url = source.assetUrl(assetName)
        // The cooldown is looked up for this URL and request kind against the current wall clock;
        // when one is found, it is thrown as a rate-limited result before any request is built.
        state.cooldownTracker.getCooldown(url, RequestInfo.AssetDownload, System.currentTimeMillis())?.let {
            throw TaggedWrapper.rateLimitedResult(source, it)
        }
        val saved = state.load()
        // Resumes only when saved data exists and the part file is present; otherwise it starts at
        // 0 and sends no Range header. E.g. a 4096-byte part asks for bytes=4096-.
        val offset = if (saved != null && state.part.isFile) state.part.length() else 0L
        val request = Request.Builder().url(url)
        if (offset > 0) {
            request.header("Range", "bytes=$offset-")
            // An asset that changed since then is sent whole (200).
            saved?.validator?.let { request.header("If-Range", it) }
        }
        // The offset and saved data go to the callback so it can judge the response against what
        // was already written.
        suspendCancellableCoroutine<Any?> { continuation ->
            val call = client.newCall(request.build())
            // Without this, a cancelled caller would leave the download running and writing to the
            // part file.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                GitHubReleaseDownloader(
                    source, Continuation(continuation), offset, state.part, state, url,
                    RequestInfo.AssetDownload, saved, assetName, progress
                )
            )
        }
    }
}
