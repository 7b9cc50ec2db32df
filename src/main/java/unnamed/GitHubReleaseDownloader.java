/*
 * Handles the asynchronous HTTP reply for one release-asset download and reports the outcome
 * through a continuation: Unit on success, or a FailureResult holding the error. onResponse first
 * requires that the final URL is HTTPS. It treats a 416 as either an already complete file or a
 * rejected resume position, and turns other failures into classified errors, storing a cooldown
 * when rate-limited. It then validates any Content-Range against the saved offset, stores resume
 * metadata and appends the body to the part file while reporting whole-percent progress. onFailure
 * maps transport errors to an unreachable error, and every resume is guarded by a check that the
 * continuation is still Suspended.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Objects;

import kotlin.Unit;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class GitHubReleaseDownloader implements ResponseCallback {
    public final ReleaseSource source;
    public final Continuation continuation;
    /**
     * Number of bytes already in partFile that this request asked to continue from; a full,
     * non-206 reply discards it.
     */
    public final long resumeOffset;
    public final File partFile;
    public final DownloadState downloadState;
    public final String url;
    public final RequestInfo requestInfo;
    public final ResumeInfo resumeInfo;
    public final String assetName;
    public final ChangeCallback progressListener;

    public GitHubReleaseDownloader(ReleaseSource releaseSource, Continuation continuation, long resumeOffset, File partFile, DownloadState downloadState, String url, RequestInfo requestInfo, ResumeInfo resumeInfo, String assetName, ChangeCallback progressListener) {
        this.source = releaseSource;
        this.continuation = continuation;
        this.resumeOffset = resumeOffset;
        this.partFile = partFile;
        this.downloadState = downloadState;
        this.url = url;
        this.requestInfo = requestInfo;
        this.resumeInfo = resumeInfo;
        this.assetName = assetName;
        this.progressListener = progressListener;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            Headers headers = response.headers();
            Continuation continuation = this.continuation;
            int code = response.code();
            try {
                ReleaseSource releaseSource = this.source;
                long resumeOffset = this.resumeOffset;
                File file = this.partFile;
                DownloadState state = this.downloadState;
                TaggedWrapper taggedWrapper = (TaggedWrapper) state.cooldownTracker;
                String url = this.url;
                RequestInfo currentRequest = this.requestInfo;
                ResumeInfo savedResume = this.resumeInfo;
                String assetName = this.assetName;
                ChangeCallback progressListener = this.progressListener;
                // Try-with-resources closes the response on every path, including the early return
                // for a file that is already complete.
                try (Response closing = response) {
                    // Refuse downloads that were redirected away from HTTPS.
                    if (!Objects.equals(response.request().url().scheme(), "https")) {
                        throw new DownloadException("github-releases redirected to an insecure URL.", ErrorKind.InsecureRedirect, Collections.singletonList("GitHub Releases"), false, null, null, null, 224);
                    }
                    if (code == 416) {
                        // The server reports the file as already complete when its length matches the saved part.
                        Long contentRangeLength = ContentRanges.parseLength(headers.get("Content-Range"));
                        // All three lengths must agree. Example: a Content-Range total of 5000, a
                        // saved offset of 5000 and a 5000-byte part file mean nothing is left to
                        // fetch, so the download succeeds without reading a body.
                        if (contentRangeLength != null && contentRangeLength.longValue() == resumeOffset && file.length() == contentRangeLength.longValue()) {
                            if (continuation.getState() instanceof Suspended) {
                                continuation.resumeWith(Unit.INSTANCE);
                            }
                            return;
                        }
                        // Otherwise the saved state is reset before failing, so the next attempt
                        // does not reuse the rejected position.
                        state.reset();
                        throw new DownloadException("github-releases rejected the saved download position.", ErrorKind.ResumeRejected, Collections.singletonList("GitHub Releases"), true, code, null, null, 192);
                    }
                    if (!response.isSuccessful()) {
                        String method = response.message();
                        String retryAfterValue = headers.get("Retry-After");
                        String remainingValue = headers.get("X-RateLimit-Remaining");
                        String resetValue = headers.get("X-RateLimit-Reset");
                        // classify turns the status and rate-limit headers into an error. Only the
                        // RateLimited kind gets a cooldown stored for this URL and request before
                        // it is thrown in wrapped form.
                        DownloadException classify = RateLimits.classify(releaseSource, code, method, retryAfterValue, remainingValue, resetValue, System.currentTimeMillis());
                        if (classify.kind == ErrorKind.RateLimited) {
                            long nowMs = System.currentTimeMillis();
                            throw TaggedWrapper.rateLimitedResult(releaseSource, taggedWrapper.putCooldown(url, currentRequest, classify.retryAt, nowMs));
                        }
                        throw classify;
                    }
                    // A successful reply clears any cooldown left by an earlier rate-limited
                    // attempt.
                    taggedWrapper.removeCooldown(url, currentRequest);
                    ResponseBody body = response.body();
                    ContentRange range;
                    // A 206 must carry a parsable Content-Range that starts exactly at
                    // resumeOffset. A 200 means the whole file is being sent, so the offset falls
                    // back to 0 below.
                    if (code == 206) {
                        range = ContentRanges.parse(headers.get("Content-Range"));
                        if (range == null) {
                            throw state.invalidRange(releaseSource, file);
                        }
                    } else {
                        range = null;
                    }
                    if (range != null && range.start != resumeOffset) {
                        throw state.invalidRange(releaseSource, file);
                    }
                    boolean isPartial = range != null;
                    long bytesWritten = 0L;
                    if (!isPartial) {
                        resumeOffset = 0L;
                    }
                    long contentLength = body.contentLength();
                    Long savedLength = savedResume != null ? savedResume.length : null;
                    // A null plan means the range, body length, offset and previously saved length
                    // disagree. plan.total is then compared with the part file's size, and
                    // plan.limit caps how many body bytes this reply may add.
                    DownloadPlan plan = ContentRanges.validate(range, contentLength, resumeOffset, savedLength);
                    if (plan == null) {
                        throw state.invalidRange(releaseSource, file);
                    }
                    long total = plan.total;
                    Long expectedLength = plan.limit;
                    // setOffset receives the bytes still to fetch, clamped at 0: a total of 2000
                    // with resumeOffset 500 gives 1500.
                    if (total > 0L) {
                        long remaining = total - resumeOffset;
                        state.setOffset(remaining < 0L ? 0L : remaining);
                    }
                    // ETag is preferred, then Last-Modified, as the validator saved with the
                    // resume record.
                    String validator = headers.get("ETag");
                    if (validator == null) {
                        validator = headers.get("Last-Modified");
                        // Only a resumed download may reuse the previously saved validator.
                        if (validator == null && savedResume != null && isPartial) {
                            validator = savedResume.validator;
                        }
                    }
                    // A full reply is written from the start, so the part file is truncated to
                    // empty before the append below.
                    if (!isPartial) {
                        new FileOutputStream(file, false).close();
                    }
                    // With no validator, the file returned by state.partFile() is deleted instead
                    // of saving resume info.
                    if (validator != null) {
                        state.save(new ResumeInfo("github-releases", assetName, validator, total));
                    } else {
                        state.partFile().delete();
                    }
                    // Progress starts from the bytes already present: resumeOffset 500 of a total
                    // of 2000 reports 25 before any read.
                    if (resumeOffset > 0L && total > 0L && progressListener != null) {
                        progressListener.invoke((int) (resumeOffset * 100L / total));
                    }
                    try (InputStream input = body.source().inputStream();
                         FileOutputStream output = new FileOutputStream(file, true)) {
                        // The body is copied in 128 KiB chunks and appended after the existing
                        // part.
                        byte[] buffer = new byte[131072];
                        int lastPercent = total > 0L ? (int) (resumeOffset * 100L / total) : 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // Reject reads that would overflow or exceed the expected length.
                            boolean accepted = false;
                            // bytesWritten counts only this reply's bytes. The overflow check
                            // keeps the sum from wrapping, and expectedLength stops a body longer
                            // than the plan allows before those bytes are written.
                            if (read >= 0) {
                                long available = read;
                                if (bytesWritten <= Long.MAX_VALUE - available) {
                                    long nextBytesWritten = bytesWritten + available;
                                    if (expectedLength == null || nextBytesWritten <= expectedLength) {
                                        bytesWritten = nextBytesWritten;
                                        accepted = true;
                                    }
                                }
                            }
                            if (!accepted) {
                                throw state.invalidRange(releaseSource, file);
                            }
                            output.write(buffer, 0, read);
                            resumeOffset += (long) read;
                            if (total > 0L) {
                                // Percent is clamped to 0..100 and sent only when it changes, so
                                // the listener gets each new whole-percent value once rather than
                                // once per read.
                                int percent = Math.min(Math.max((int) (resumeOffset * 100L / total), 0), 100);
                                if (percent != lastPercent) {
                                    if (progressListener != null) {
                                        progressListener.invoke(percent);
                                    }
                                    lastPercent = percent;
                                }
                            }
                        }
                    }
                    // After the stream ends, both the byte count and the file length must match
                    // the plan. A part file longer than total also resets the saved state before
                    // failing.
                    if (expectedLength != null && bytesWritten != expectedLength.longValue() || total > 0L && file.length() != total) {
                        if (total > 0L && file.length() > total) {
                            state.reset();
                        }
                        throw new DownloadException("github-releases" + " download ended before all bytes arrived.", ErrorKind.Incomplete, Collections.singletonList("GitHub Releases"), true, null, null, null, 224);
                    }
                }
                if (continuation.getState() instanceof Suspended) {
                    continuation.resumeWith(Unit.INSTANCE);
                }
            } catch (Exception e) {
                // Any exception raised above, including the DownloadExceptions, goes to the
                // continuation as a FailureResult instead of propagating to the HTTP client.
                if (continuation.getState() instanceof Suspended) {
                    continuation.resumeWith(new FailureResult(e));
                }
            }
        } catch (Throwable thrown) {
            // Throwables not caught by the inner handler, such as Errors or failures while reading
            // headers and code, are rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onFailure(Call call, IOException exception) {
        String message = exception.getMessage();
        // The message text is appended when the IOException has one, and the exception is kept as
        // the cause.
        DownloadException network = new DownloadException(("github-releases" + " could not be reached" + (message != null ? ": " + message : ".")), ErrorKind.Unreachable, Collections.singletonList("GitHub Releases"), true, null, null, exception, 96);
        Continuation continuation2 = this.continuation;
        if (continuation2.getState() instanceof Suspended) {
            continuation2.resumeWith(new FailureResult(network));
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
