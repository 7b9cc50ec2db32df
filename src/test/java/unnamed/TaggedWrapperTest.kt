/*
 * Checks the many roles of TaggedWrapper, each built from a number plus a delegate or from a
 * specific argument list, through the interface the test uses it as. The roles covered are network
 * cooldowns stored in shared preferences, session checks, delayed submenu delivery, menu callbacks
 * and routing activity results to fragments. The rest are ContentInfo and image-plane accessors,
 * typefaces with variation settings, an emoji-load future, keyset snapshots, message-info
 * factories, curve segments, a cipher lookup, a write-once supplier holder and a startup check.
 * Robolectric supplies the application, the main looper and the log that several checks read.
 */
package unnamed

import android.content.ClipData
import android.content.Intent
import android.media.Image
import android.os.Looper
import android.view.ContentInfo
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TaggedWrapperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cooldownStore() {
        val store = TaggedWrapper(app, 8)
        val now = 1_000_000L
        val kind = RequestInfo.AssetDownload
        // By these numbers, a null retry time gives a 60 s cooldown and a past one gives 1 s. A
        // retry 9,000,000 ms ahead is capped at now plus 3,600,000.
        assertEquals(now + 60_000, store.putCooldown("u", kind, null, now))
        assertEquals(now + 1_000, store.putCooldown("u", kind, now - 5, now))
        assertEquals(now + 3_600_000, store.putCooldown("u", kind, now + 9_000_000, now))
        assertEquals(now + 3_600_000, store.getCooldown("u", kind, now))
        assertNull(store.getCooldown("u", RequestInfo.LatestRelease, now))
        // The entry is persisted under the user and kind joined as "u_assetdownload", so it
        // outlives the store object.
        val prefs = app.getSharedPreferences("apk_network_cooldowns", 0)
        assertEquals(now + 3_600_000, prefs.getLong("u_assetdownload", 0))

        // A read at exactly the expiry time returns null and deletes the persisted key, so a
        // cooldown lasts strictly less than its end time.
        assertNull(store.getCooldown("u", kind, now + 3_600_000))
        assertFalse(prefs.contains("u_assetdownload"))
        store.putCooldown("u", kind, null, now)
        store.removeCooldown("u", kind)
        assertNull(store.getCooldown("u", kind, now))

        val limited = TaggedWrapper.rateLimitedResult(ReleaseSource("github-releases", "GitHub Releases"), 42L)
        assertEquals(ErrorKind.RateLimited, limited.kind)
        assertEquals(42L, limited.retryAt)
        // The message names the source id, not its display name, followed by the retry time.
        assertEquals("github-releases is in a persisted rate-limit cooldown until 42", limited.message)
    }

    @Test
    fun sessionCheck() {
        val sessions = SessionStore("me")
        // A session counts as established only after the store completes the handshake and while
        // it stays active; starting the handshake alone is not enough.
        val session: Session = TaggedWrapper(5, SecureTransport(sessions))
        assertEquals("me", session.getMyPeerID())
        assertFalse(session.hasEstablishedSession("p"))
        session.initiateHandshake("p")
        assertFalse(session.hasEstablishedSession("p"))
        sessions.completeHandshake("p")
        assertTrue(session.hasEstablishedSession("p"))
        sessions.findSession("p")!!.active = false
        assertFalse(session.hasEstablishedSession("p"))
    }

    @Test
    fun menuHoverScheduling() {
        val popup = SubmenuPopup()
        val first = MenuModel()
        val second = MenuModel()
        popup.showingMenus.add(ShownMenu(first))
        popup.showingMenus.add(ShownMenu(second))
        val dispatcher: Dispatcher = TaggedWrapper(6, popup)
        val item = MenuEntry("open")

        // A menu that is not among showingMenus gets nothing posted to the popup's handler.
        dispatcher.scheduleDelivery(MenuModel(), item)
        assertFalse(popup.handler.hasMessagesOrCallbacks())

        dispatcher.scheduleDelivery(first, item)
        val looper = shadowOf(Looper.getMainLooper())
        // Delivery fires at exactly 200 ms, not at 199 ms. When it fires, the entry is invoked and
        // the menu shown after the target one is closed.
        looper.idleFor(199, TimeUnit.MILLISECONDS)
        assertFalse(item.invoked)
        looper.idleFor(1, TimeUnit.MILLISECONDS)
        assertTrue(item.invoked)
        assertTrue(second.closed)

        val other = MenuEntry("other")
        dispatcher.scheduleDelivery(second, other)
        // Removing callbacks for a menu drops its pending delivery before it fires.
        dispatcher.removeCallbacks(second, null)
        looper.idleFor(1, TimeUnit.SECONDS)
        assertFalse(other.invoked)
    }

    @Test
    fun menuCallbacks() {
        val seen = ArrayList<MenuModel>()
        val parent = object : ActionCallback {
            override fun dispatchChanged(node: MenuModel, trueIfInfoLeavesElseLeaves: Boolean) { seen.add(node) }
            override fun canHandle(info: MenuModel) = true
        }
        val root = MenuModel()
        val callback: ActionCallback = TaggedWrapper(7, ActionMenuHost(root, parent))
        // The submenu sits two levels under root. Dispatching with true closes root and forwards
        // only the outer submenu to the parent callback.
        val sub = SubMenuModel(SubMenuModel(root, MenuEntry("a")), MenuEntry("b"))
        callback.dispatchChanged(sub, true)
        assertTrue(root.closed)
        assertEquals(listOf<MenuModel>(sub), seen)
        assertTrue(callback.canHandle(sub))
        // canHandle accepts a submenu only when the host has a parent, and never accepts the root
        // itself.
        assertFalse(callback.canHandle(root))
        assertFalse(TaggedWrapper(7, ActionMenuHost(root, null)).canHandle(sub))
    }

    @Test
    fun activityResultGoesToTheFragmentThatAsked() {
        val hub = FragmentHub()
        val fragment = HostedFragment("f1")
        hub.store.add(fragment)
        // Requests are consumed in order, one per result. The first goes to f1 with request code
        // 7, the second finds no fragment named "gone" and logs a warning, and the third finds the
        // list empty.
        hub.launchedRequests.add(LaunchedRequest("f1", 7))
        hub.launchedRequests.add(LaunchedRequest("gone", 8))
        val callback: Clearable = TaggedWrapper(10, hub)
        val data = Intent("done")
        callback.deliverActivityResult(ResultRecord(3, data))
        assertEquals(Triple(7, 3, data), fragment.lastResult)
        callback.deliverActivityResult(ResultRecord(4, null))
        callback.deliverActivityResult(ResultRecord(5, null))
        val warnings = ShadowLog.getLogsForTag("FragmentManager").map { it.msg }
        assertTrue(warnings[0].startsWith("Activity result delivered for unknown Fragment gone"))
        assertTrue(warnings[1].startsWith("No Activities were started for result"))

        var ran = false
        hub.pendingActions.add(Runnable { ran = true })
        // Built with tag 11 around a host owner, the wrapper's flushPending runs the hub's queued
        // actions.
        TaggedWrapper(11, FragmentHostOwner(hub)).flushPending()
        assertTrue(ran)
    }

    @Test
    fun contentInfoPlanesAndNames() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        // Built from a ContentInfo, the wrapper returns its clip, source and flags unchanged. Its
        // toString wraps the ContentInfo's own string.
        val wrapper = TaggedWrapper(info)
        assertSame(clip, wrapper.getClip2())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, wrapper.getSource2())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, wrapper.getFlags2())
        assertSame(info, wrapper.getContentInfo())
        assertEquals("ContentInfoCompat{$info}", wrapper.toString())
        assertEquals("Bradford", TaggedWrapper.BRADFORD_MATRIX.toString())

        val buffer = ByteBuffer.allocate(4)
        val plane = object : Image.Plane() {
            override fun getRowStride() = 16
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }
        // Tag 12 forwards row stride, pixel stride and buffer straight from the plane it wraps.
        val holder: Holder = TaggedWrapper(12, plane)
        assertEquals(16, holder.getRowStride2())
        assertEquals(2, holder.getPixelStride2())
        assertSame(buffer, holder.getBuffer2())
    }

    @Test
    fun typefaceTakesTheVariationSettings() {
        val wrapper = TaggedWrapper(app, 13)
        val plain = wrapper.createTypeface(FontEntry(R.font.mono, VariationSettings(emptyList())))
        assertNotNull(plain)
        // Settings are written to the shared paint as each quoted tag followed by its value as a
        // float, separated by ", ".
        val varied = wrapper.createTypeface(FontEntry(R.font.mono, VariationSettings(listOf(VariationSetting("wght", 700f), VariationSetting("opsz", 12f, true)))))
        assertNotNull(varied)
        assertEquals("'wght' 700.0, 'opsz' 12.0", PaintCache.PAINT.get()!!.fontVariationSettings)

        // Once the configuration has a font weight adjustment, a request that sets "wght" yields
        // no typeface.
        app.resources.configuration.fontWeightAdjustment = 300
        assertNull(wrapper.createTypeface(FontEntry(R.font.mono, VariationSettings(listOf(VariationSetting("wght", 700f))))))
    }

    @Test
    fun emojiFutureResolvesWhenLoaded() {
        // The future stays pending until EmojiLoader finishes loading; a future created after that
        // is already complete with true.
        val pending = TaggedWrapper(14).createFuture()
        assertFalse(pending.isDone)
        EmojiLoader.get().load()
        assertEquals(true, pending.get())
        assertEquals(true, TaggedWrapper(14).createFuture().get())
    }

    @Test
    fun keysetsFactoriesCurvesAndSuppliers() {
        val builder = KeysetBuilder().addKey(1, true)
        val keyset = TaggedWrapper(KeysetConfig(app, "keys", null, KeysetEditor(builder)))
        builder.addKey(2, false)
        // The snapshot keeps the keys present when it was taken: key 3, added afterwards, is
        // missing, and key 1 stays primary. A config with no names at all is rejected at
        // construction.
        val snapshot = keyset.snapshot()
        builder.addKey(3, true)
        assertEquals(listOf(1, 2), snapshot.data.keyIds)
        assertEquals(1, snapshot.data.primaryKeyId)
        assertThrows(IllegalArgumentException::class.java) { TaggedWrapper(KeysetConfig(app, null, null, null)) }

        // The factory behind tag 0 supports Sample and returns its DEFAULT, and it throws for
        // classes it does not know.
        val factory = TaggedWrapper(0).delegate as CompositeInfoFactory
        assertTrue(factory.isSupported(Sample::class.java))
        assertSame(Sample.DEFAULT, factory.messageInfoFor(Sample::class.java))
        assertThrows(UnsupportedOperationException::class.java) { factory.messageInfoFor(String::class.java) }
        val source = TaggedWrapper(4).delegate as CompositeInfoSource
        assertSame(Sample.DEFAULT, source.schemaFor(Sample::class.java))
        // After a class is registered in SIZE_POOL, the source behind tag 4 returns the registered
        // value for it.
        TaggedWrapper.SIZE_POOL.register(String::class.java, "schema")
        assertEquals("schema", source.schemaFor(String::class.java))

        // The first segment runs from (0,0) to (10,10) over times 0 to 1, giving x = 5 at t = 0.5.
        // The second ends at x = 20 when t = 2.
        val curves = TaggedWrapper(intArrayOf(0, 1), floatArrayOf(0f, 1f, 2f), arrayOf(floatArrayOf(0f, 0f), floatArrayOf(10f, 10f), floatArrayOf(20f, 0f)))
        @Suppress("UNCHECKED_CAST")
        val segments = curves.delegate as Array<Array<CurveSegment>>
        assertEquals(3, segments[0][0].mode)
        assertEquals(5f, segments[0][0].getX(0.5f), 1e-4f)
        assertEquals(1, segments[1][0].mode)
        assertEquals(20f, segments[1][0].getX(2f), 1e-4f)

        assertTrue((TaggedWrapper(15, CipherEngine()).getSessionKey("AES/GCM/NoPadding")) is Cipher)

        val holder = TaggedWrapper(16, false)
        // The holder throws until assignOnce gives it a supplier, and a second assignment throws
        // as well.
        assertThrows(IllegalStateException::class.java) { holder.get() }
        TaggedWrapper.assignOnce(holder, object : Supplier { override fun get() = "value" })
        assertEquals("value", holder.get())
        assertThrows(IllegalStateException::class.java) { TaggedWrapper.assignOnce(holder, object : Supplier { override fun get() = "again" }) }

        TaggedWrapper(17, StartupTask()).ensureReady()
        // ensureReady passes when wrapping a StartupTask and throws NullPointerException for a
        // plain boolean. getInstance returns one shared instance.
        assertThrows(NullPointerException::class.java) { TaggedWrapper(17, false).ensureReady() }
        assertSame(TaggedWrapper.getInstance(), TaggedWrapper.getInstance())
    }

    /**
     * DEFAULT and getDefaultInstance are JVM statics on Sample itself, so code that looks them up
     * on Sample's class finds a static field and a static method.
     */
    class Sample {
        companion object {
            @JvmField val DEFAULT = Sample()
            @JvmStatic fun getDefaultInstance() = DEFAULT
        }
    }
}
