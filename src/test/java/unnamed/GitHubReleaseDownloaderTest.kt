/*
 * Exercises resumable release downloads over https. Each test sets up a part file and its saved
 * resume record (validator and full length) through DownloadState, then queues server answers. It
 * runs ReleaseDownloads.download and checks the bytes on disk, the request headers, the progress
 * and the ErrorKind of any DownloadException. Rate-limit answers store a cooldown in
 * TaggedWrapper, and later calls consult it before sending.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The release host is a local MockWebServer over https, trusted through okhttp-tls. */
@RunWith(RobolectricTestRunner::class)
class GitHubReleaseDownloaderTest {
    @get:Rule val folder = TemporaryFolder()
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        start()
    }
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    private val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    private val source = ReleaseSource("github-releases", "GitHub Releases")
    private val asset = ByteArray(300_000) { (it * 7).toByte() }
    private val cooldowns = TaggedWrapper(RuntimeEnvironment.getApplication(), 8)
    private lateinit var state: DownloadState
    private val progress = ArrayList<Int>()

    init {
        // Runs after server is started, since Kotlin runs initializers and init blocks in
        // declaration order, so the url exists when the source reads the setting.
        System.setProperty(ReleaseSource.URL_SETTING, server.url("/releases").toString())
    }

    @After
    fun tearDown() = server.close()

    /**
     * The part file lives in the temporary folder; the new state is also kept in state for the
     * checks.
     */
    private fun newState() = DownloadState(File(folder.root, "app.apk.part"), cooldowns).also { state = it }

    /**
     * Null means success; any exception other than DownloadException fails the test.
     */
    private fun download(): DownloadException? = try {
        runBlocking { ReleaseDownloads.download(client, source, "app.apk", state, ChangeCallback { progress.add(it as Int); null }) }
        null
    } catch (e: DownloadException) {
        e
    }

    private fun expectFailure(kind: ErrorKind) {
        val failure = download() ?: return fail("expected $kind")
        assertEquals(kind, failure.kind)
    }

    /**
     * A 206 answer for bytes from..to that carries the same ETag as the saved record.
     */
    private fun partial(from: Int, to: Int, total: Int = asset.size) = MockResponse.Builder().code(206)
        .addHeader("Content-Range", "bytes $from-$to/$total").addHeader("ETag", "\"v1\"")

    /**
     * Leaves length bytes on disk and a record for validator "v1" and the full size, as an
     * interrupted download would.
     */
    private fun prepareCutShort(length: Int) {
        newState().part.writeBytes(asset.copyOf(length))
        state.save(ResumeInfo("github-releases", "app.apk", "\"v1\"", asset.size.toLong()))
    }

    @Test
    fun freshDownloadWritesTheWholeFile() {
        newState()
        server.enqueue(MockResponse.Builder().body(Buffer().write(asset)).addHeader("ETag", "\"v1\"").build())
        assertNull(download())
        assertArrayEquals(asset, state.part.readBytes())
        // Progress never goes down and ends at 100; a fresh start sends no Range.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        assertEquals("\"v1\"", state.load()!!.validator)
        assertEquals(asset.size.toLong(), state.load()!!.length)
        assertNull(server.takeRequest().headers["Range"])
    }

    @Test
    fun aCutShortDownloadResumes() {
        prepareCutShort(100_000)
        server.enqueue(partial(100_000, asset.size - 1).body(Buffer().write(asset.copyOfRange(100_000, asset.size))).build())
        assertNull(download())
        // The request asks for everything from the held length onward.
        assertEquals("bytes=100000-", server.takeRequest().headers["Range"])
        assertArrayEquals(asset, state.part.readBytes())
        // 100000 of 300000 bytes are already held, so progress starts at 33.
        assertEquals(33, progress.first())
        assertEquals(100, progress.last())
    }

    @Test
    fun aResumeOfAnAssetThatChangedTakesItWhole() {
        prepareCutShort(100_000)
        val changed = asset.reversedArray()
        // The server ignores the range and sends a full 200 body under a new ETag; If-Range
        // carries the saved "v1", and the new body replaces the part file.
        server.enqueue(MockResponse.Builder().body(Buffer().write(changed)).addHeader("ETag", "\"v2\"").build())
        assertNull(download())
        assertEquals("\"v1\"", server.takeRequest().headers["If-Range"])
        assertArrayEquals(changed, state.part.readBytes())
    }

    @Test
    fun unsatisfiableRanges() {
        prepareCutShort(asset.size)
        // A 416 naming a total equal to the file already held counts as finished.
        server.enqueue(MockResponse.Builder().code(416).addHeader("Content-Range", "bytes */${asset.size}").build())
        assertNull(download())
        assertArrayEquals(asset, state.part.readBytes())

        prepareCutShort(1000)
        // With only 1000 bytes held the same 416 is a rejection, and the part file and record are
        // deleted.
        server.enqueue(MockResponse.Builder().code(416).addHeader("Content-Range", "bytes */${asset.size}").build())
        expectFailure(ErrorKind.ResumeRejected)
        assertFalse(state.part.exists())
        assertNull(state.load())
    }

    @Test
    fun rateLimitsRecordACooldownThatHoldsUntilItLifts() {
        newState()
        val url = source.assetUrl("app.apk")
        val reset = System.currentTimeMillis() / 1000 + 2
        // X-RateLimit-Reset is in seconds; retryAt and the stored cooldown are the same time in
        // milliseconds.
        server.enqueue(MockResponse.Builder().code(403).addHeader("X-RateLimit-Remaining", "0").addHeader("X-RateLimit-Reset", reset).build())
        val failure = download()!!
        assertEquals(ErrorKind.RateLimited, failure.kind)
        assertEquals(reset * 1000, failure.retryAt)
        assertEquals(reset * 1000, cooldowns.getCooldown(url, RequestInfo.AssetDownload, System.currentTimeMillis()))

        // While the cooldown holds, nothing is sent.
        assertEquals(reset * 1000, download()!!.retryAt)
        assertEquals(1, server.requestCount)

        // Sleeps to 50 ms past the reset so the cooldown has lifted; the 404 then reaches the
        // server and fails as NotFound.
        Thread.sleep(reset * 1000 - System.currentTimeMillis() + 50)
        server.enqueue(MockResponse.Builder().code(404).build())
        assertEquals(ErrorKind.NotFound, download()!!.kind)
        server.enqueue(MockResponse.Builder().body("ok").build())
        assertNull(download())
        // A successful download clears the cooldown.
        assertNull(cooldowns.getCooldown(url, RequestInfo.AssetDownload, System.currentTimeMillis()))
        server.enqueue(MockResponse.Builder().code(429).addHeader("Retry-After", "30").build())
        assertEquals(ErrorKind.RateLimited, download()!!.kind)
    }

    @Test
    fun badAnswersFailWithTheirKind() {
        val plain = MockWebServer().apply { start() }
        plain.enqueue(MockResponse.Builder().body("insecure").build())
        // A redirect from https to plain http is refused.
        server.enqueue(MockResponse.Builder().code(302).addHeader("Location", plain.url("/app.apk")).build())
        newState()
        expectFailure(ErrorKind.InsecureRedirect)
        plain.close()

        prepareCutShort(1000)
        // A range starting at 500 when 1000 bytes are held is rejected and the part file deleted.
        server.enqueue(partial(500, 999).body("x".repeat(500)).build())
        expectFailure(ErrorKind.InvalidRange)
        assertFalse(state.part.exists())

        prepareCutShort(1000)
        // A chunked body has no Content-Length, so its length can differ from the 100 bytes the
        // range names; 150 is too many.
        server.enqueue(partial(1000, 1099).chunkedBody(Buffer().write(ByteArray(150)), 64).build())
        expectFailure(ErrorKind.InvalidRange)

        prepareCutShort(1000)
        server.enqueue(partial(1000, 1099).chunkedBody(Buffer().write(ByteArray(50)), 64).build())
        // 50 bytes is too few: the download is Incomplete and the part file is kept for a later
        // resume.
        expectFailure(ErrorKind.Incomplete)
        assertTrue(state.part.exists())

        server.close()
        // With the server closed, nothing answers.
        expectFailure(ErrorKind.Unreachable)
    }
}
