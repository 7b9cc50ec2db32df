/*
 * Tests the mesh layer. ForegroundServiceHelper decides whether MeshForegroundService may start,
 * and BluetoothMeshService runs over a fake MeshTransport. Its bridge links incoming packets to
 * the spam filter, sessions, signatures, the delegate and PeerActivityLog. Packets enter through
 * transport.receive together with a device address, and anything sent lands in transport.sent. Two
 * helpers are checked on their own: parseRecord, which reads the handshake record, and
 * invokeHandlerCatching, which wraps or reports handler failures. PreferencesHolder and
 * PeerActivityLog are shared singletons that some tests write to.
 */
package unnamed

import android.Manifest
import android.app.Application
import android.os.Build
import android.os.Looper
import com.alritix.android.protocol.AlritixPacket
import com.alritix.android.service.MeshForegroundService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MeshServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call takes the next started-service intent off Robolectric's queue, so null means
     * nothing was started since the last check.
     */
    private fun startedService() = shadowOf(app).nextStartedService

    @Test
    fun foregroundServiceStartsOnlyWhenAllowed() {
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        assertNull(startedService())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        // Advertise and connect permissions alone are not enough; scan must be granted too.
        assertNull(startedService())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        val intent = startedService()
        assertEquals(MeshForegroundService::class.java.name, intent.component!!.className)
        assertEquals("com.alritix.android.service.START", intent.action)

        // With background_enabled false nothing starts. The flag is set back to true so the next
        // checks depend only on the SDK level; commit writes synchronously.
        PreferencesHolder.prefs!!.edit().putBoolean("background_enabled", false).commit()
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        assertNull(startedService())
        PreferencesHolder.prefs!!.edit().putBoolean("background_enabled", true).commit()

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        // At SDK 30, coarse location is also required on top of the Bluetooth permissions.
        assertNull(startedService())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        ForegroundServiceHelper.startForegroundServiceIfAllowed(app)
        assertNotNull(startedService())
    }

    @Test
    fun theServiceRunsTheMeshOnStart() {
        // Creates the service and delivers ACTION_START, after which meshService exists and its
        // transport is running.
        val service = org.robolectric.Robolectric.buildService(MeshForegroundService::class.java,
            android.content.Intent(app, MeshForegroundService::class.java).setAction(MeshForegroundService.ACTION_START)).create().startCommand(0, 1).get()
        val mesh = service.meshService!!
        val transport = mesh.transport
        assertTrue(transport.running)
        val now = System.currentTimeMillis()

        // Allowed chat reaches the app's delegate: of twelve messages at one time, the burst of six.
        for (i in 0 until 12) transport.receive(chat("peerD", "m$i", now), "DD:01")
        // Twelve messages from peerD share one timestamp, and only the first six reach the
        // delegate.
        assertEquals((0 until 6).map { "m$it" }, (mesh.delegate as MeshInbox).messages.map { it.text })

        // A handshake record opens a session with its sender, answered at its device; one that
        // does not parse is dropped.
        transport.receive(AlritixPacket(AlritixPacket.TYPE_HANDSHAKE, "peerE", null, now, byteArrayOf(1, 2, 1)), "EE:01")
        assertFalse(mesh.bridge.hasSession("peerE"))
        // A handshake body is version byte 1 followed by type-length-value records, a key record
        // and a 32-byte ciphertext, as the parseRecord test lays out. The reply goes to the
        // sender's device, EE:01.
        transport.receive(AlritixPacket(AlritixPacket.TYPE_HANDSHAKE, "peerE", null, now, byteArrayOf(1, 1, 1, 7, 2, 32) + ByteArray(32)), "EE:01")
        assertTrue(mesh.bridge.hasSession("peerE"))
        assertEquals("EE:01", transport.sent.last().deviceAddress)

        // A device that went away: its peer goes after the grace time, unless it is back elsewhere.
        transport.disconnect("DD:01")
        transport.disconnect("EE:01")
        transport.receive(chat("peerE", "back", now), "EE:02")
        // peerE came back on EE:02, so it is kept. peerD is still known after 9 s and gone after
        // 11 s, so the grace time falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        assertNotNull(mesh.peerManager.getPeerInfo("peerD"))
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertNull(mesh.peerManager.getPeerInfo("peerD"))
        assertNotNull(mesh.peerManager.getPeerInfo("peerE"))
    }

    /**
     * Logs every delegate callback as a short string, so tests can assert on the order and content
     * of calls.
     */
    private class Recorder : MeshServiceDelegate {
        val messages = ArrayList<ChatMessage>()
        val events = ArrayList<String>()
        override fun didReceiveMessage(message: ChatMessage) { messages.add(message) }
        override fun onPayloadReceived(peerId: String, bytes: ByteArray, receivedAt: Long) { events.add("payload $peerId") }
        override fun onIncomingMessage(peerId: String, text: String) { events.add("incoming $peerId $text") }
        override fun onPeerListUpdated(peers: List<String>) { events.add("peers $peers") }
        override fun onPrivateMessage(peerId: String, text: String) { events.add("private $peerId $text") }
        override fun getNickname(): String = "me"
        override fun onPeerIdentified(peerId: String, nickname: String) { events.add("identified $peerId") }
        override fun onPayloadSent(peerId: String, bytes: ByteArray, sentAt: Long) { events.add("sent $peerId") }
    }

    private fun chat(sender: String, text: String, at: Long) =
        AlritixPacket(AlritixPacket.TYPE_MESSAGE, sender, null, at, text.toByteArray())

    @Test
    fun bridgeCallbacksReachTheirTargets() {
        val transport = MeshTransport()
        val service = BluetoothMeshService(app, transport)
        val recorder = Recorder()
        service.delegate = recorder
        service.start()
        val bridge = service.bridge
        val now = System.currentTimeMillis()

        // Chat from the transport meets the spam filter before the delegate.
        transport.receive(chat("peerA", "hello from the mesh", now), "AA:01")
        transport.receive(chat("peerA", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", now + 1), "AA:01")
        transport.receive(chat("peerA", "hello from the mesh", now), "AA:01")
        // Of the three, the run of "!" and the repeat of the first text are blocked, so the
        // delegate gets only one message. That message is also logged as an incoming event, and
        // AA:01 is mapped to peerA.
        assertEquals(listOf("hello from the mesh"), recorder.messages.map { it.text })
        assertTrue(recorder.events.contains("incoming peerA hello from the mesh"))
        assertEquals("hello from the mesh", (PeerActivityLog.events["peerA"]!![0] as IncomingMessageEvent).text)
        assertEquals("peerA", service.connectionManager.connectionTracker.addressPeerMap["AA:01"])

        bridge.registerPeerKey("peerB", "bob")
        assertEquals("bob", bridge.getPeerNickname("peerB"))
        bridge.setPeerConnected("peerB")
        assertTrue(bridge.getPeerRecord("peerB")!!.connected)
        val key = ByteArray(32) { 1 }
        assertTrue(bridge.authenticatePeer("peerB", "bob", ByteArray(32), key, KeyRecord(5)))
        // The first key authenticated for peerB stays bound: a different key fails, and the peer
        // stays verified.
        assertFalse(bridge.authenticatePeer("peerB", "bob", ByteArray(32), ByteArray(32) { 2 }, KeyRecord(5)))
        assertTrue(bridge.getPeerRecord("peerB")!!.isVerified)

        bridge.initiateHandshake("peerB", ParsedRecord(KeyRecord(7), ByteArray(32) { 3 }), PeerConnection("BB:02"))
        assertTrue(bridge.hasSession("peerB"))
        // The handshake opens a session and sends to the connection's address, BB:02.
        assertEquals("BB:02", transport.sent.last().deviceAddress)
        val sealed = bridge.encryptFor("peerB", "secret".toByteArray())!!
        assertEquals(bridge.createEncryptedPayload("peerB", ByteArray(1))!!.peerId, "peerB")

        val packet = AlritixPacket(AlritixPacket.TYPE_MESSAGE, service.localPeerId, bridge.getBroadcastRecipient(), now, "out".toByteArray())
        bridge.sendPacket(packet)
        val queued = transport.sent.last()
        // sendPacket queues the same packet object, signed with the local key.
        assertSame(packet, queued.packet)
        assertTrue(bridge.verifySignature(queued.packet.signature!!, "out".toByteArray(), service.encryptionService.publicKey()))
        // The signature verifies only over the exact payload it was made for.
        assertFalse(bridge.verifySignature(queued.packet.signature!!, "other".toByteArray(), service.encryptionService.publicKey()))

        bridge.recordPrivateMessage("peerB", "psst")
        assertTrue(recorder.events.contains("private peerB psst"))
        assertTrue(PeerActivityLog.events["peerB"]!!.any { it is PrivateMessageEvent })
        bridge.notifyPeersUpdated(listOf("peerB"))
        // Peer lists are stored in the log under "WIFI".
        assertEquals(listOf("peerB"), PeerActivityLog.peerLists["WIFI"])
        assertEquals("me", bridge.getLocalNickname())

        service.activePeers["peerB"] = now
        bridge.disconnectPeer("peerB")
        assertFalse(bridge.hasSession("peerB"))
        assertNull(bridge.encryptFor("peerB", sealed))
        assertFalse(service.activePeers.containsKey("peerB"))
        // Disconnecting drops the session and the activePeers entry, so encryptFor returns null.
        // Removing the already-gone session again does not throw.
        bridge.removeNoiseSession("peerB")
    }

    @Test
    fun packetsAlreadySeenOrStaleAreRefused() {
        val service = MeshService(app, MeshTransport())
        val packet = chat("peerC", "hi", System.currentTimeMillis())
        assertTrue(service.bridge.shouldAcceptPacket(packet, "CC"))
        // The same packet is refused the second time.
        assertFalse(service.bridge.shouldAcceptPacket(packet, "CC"))
        // A packet with timestamp 0 is refused as stale, and one sent from the local peer id is
        // refused too.
        assertFalse(service.bridge.shouldAcceptPacket(chat("peerC", "hi", 0), "CC"))
        assertFalse(service.bridge.shouldAcceptPacket(chat(service.localPeerId, "mine", System.currentTimeMillis()), "CC"))
    }

    @Test
    fun parseRecordReadsTheHandshakeRecord() {
        val blob32 = ByteArray(32) { 9 }
        // blob prepends version byte 1; rec writes a type byte, a length byte, then the value.
        fun blob(vararg parts: ByteArray) = byteArrayOf(1) + parts.fold(ByteArray(0)) { a, b -> a + b }
        fun rec(type: Int, value: ByteArray) = byteArrayOf(type.toByte(), value.size.toByte()) + value

        val parsed = UndeliveredElementsKt.parseRecord(blob(rec(1, byteArrayOf(0x34, 0x12)), rec(7, byteArrayOf(1)), rec(2, blob32)))!!
        // Type 1 is read little-endian, so bytes 0x34, 0x12 give 0x1234. Type 7 is skipped and
        // type 2 becomes the ciphertext; records may come in any order.
        assertEquals(0x1234L, parsed.keyRecord.value)
        assertArrayEquals(blob32, parsed.ciphertext)
        assertNotNull(UndeliveredElementsKt.parseRecord(blob(rec(2, blob32), rec(1, byteArrayOf(1)))))

        // In order: empty input; version 2; no ciphertext; no key; empty key; 9-byte key; two-byte
        // key ending in zero; duplicate key; 31-byte ciphertext; duplicate ciphertext; cut to 20
        // bytes; one trailing byte.
        val malformed = listOf(
            ByteArray(0),
            byteArrayOf(2) + rec(1, byteArrayOf(1)) + rec(2, blob32),
            blob(rec(1, byteArrayOf(1))),
            blob(rec(2, blob32)),
            blob(rec(1, ByteArray(0)), rec(2, blob32)),
            blob(rec(1, ByteArray(9) { 1 }), rec(2, blob32)),
            blob(rec(1, byteArrayOf(1, 0)), rec(2, blob32)),
            blob(rec(1, byteArrayOf(1)), rec(1, byteArrayOf(2)), rec(2, blob32)),
            blob(rec(1, byteArrayOf(1)), rec(2, ByteArray(31))),
            blob(rec(1, byteArrayOf(1)), rec(2, blob32), rec(2, blob32)),
            blob(rec(1, byteArrayOf(1)), rec(2, blob32)).copyOf(20),
            blob(rec(1, byteArrayOf(1)), rec(2, blob32), byteArrayOf(5))
        )
        malformed.forEachIndexed { i, b -> assertNull("case $i", UndeliveredElementsKt.parseRecord(b)) }
    }

    @Test
    fun handlerFailuresAreWrappedOrReported() {
        val boom = IllegalStateException("boom")
        val failing = ChangeCallback { throw boom }
        val fine = ChangeCallback { null }

        // A handler that does not throw gives null.
        assertNull(UndeliveredElementsKt.invokeHandlerCatching(fine, "e", null))
        val wrapped = UndeliveredElementsKt.invokeHandlerCatching(failing, "e", null)!!
        assertSame(boom, wrapped.cause)
        // A failure with no earlier exception is wrapped in a new exception with the throwable as
        // cause, and its message ends with "for e".
        assertTrue(wrapped.message!!.endsWith("for e"))
        val existing = UndeliveredElementException("earlier", null)
        assertSame(existing, UndeliveredElementsKt.invokeHandlerCatching(failing, "e", existing))
        // With an earlier exception, the failure is added to it as suppressed and the earlier one
        // is returned.
        assertSame(boom, existing.suppressed.single())
        val sameCause = UndeliveredElementException("earlier", boom)
        // If the earlier exception's cause is the same throwable, a different exception is
        // returned.
        assertTrue(UndeliveredElementsKt.invokeHandlerCatching(failing, "e", sameCause) !== sameCause)

        var reported: Throwable? = null
        UndeliveredElementsKt.invokeHandler(failing, "e", CoroutineExceptionHandler { _, e -> reported = e })
        // invokeHandler passes the wrapped exception to the CoroutineExceptionHandler, with the
        // handler's throwable as its cause.
        assertSame(boom, reported!!.cause)
    }
}
