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
     * header, enqueues a GitHubReleaseDownloader and waits for it.
     */
    suspend fun download(
        client: OkHttpClient,
        source: ReleaseSource,
        assetName: String,
        state: DownloadState,
        progress: ChangeCallback?
    ) {
        val url = source.assetUrl(assetName)
        val saved = state.load()
        val offset = if (saved != null && state.part.isFile) state.part.length() else 0L
        val request = Request.Builder().url(url)
        if (offset > 0) request.header("Range", "bytes=$offset-")
        suspendCancellableCoroutine<Any?> { continuation ->
            val call = client.newCall(request.build())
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
