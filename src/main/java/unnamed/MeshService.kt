/*
 * Wires the mesh chat stack. MeshService owns the peer, session, security and connection state,
 * starts the transport, and feeds each received packet to MeshCore through a bridge.
 * SessionHandler derives session keys from handshake records and answers with a signed handshake.
 * BluetoothMeshService adds disconnect handling, and MeshInbox is a delegate that just stores what
 * arrives. Field order matters, because each component is built from fields declared above it.
 */
package unnamed

import android.content.Context
import com.alritix.android.protocol.AlritixPacket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Where incoming chat is screened before it reaches the delegate. */
class MessageFilter(@JvmField val predicate: ChangeCallback)

/**
 * The mesh chat service: peers, sessions and packet security over a transport. Its
 * MeshServiceBridge is the mesh core's delegate and listener.
 */
open class MeshService(val context: Context?, val transport: MeshTransport) {
    /**
     * Sixteen hex characters from a random UUID with the dashes removed, so each service instance
     * gets a new ID.
     */
    val localPeerId: String = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16)
    @JvmField val peerManager = PeerManager()
    @JvmField val encryptionService = EncryptionService()
    @JvmField val packetSecurity = PacketSecurity(encryptionService, localPeerId)
    @JvmField val connectionTracker = ConnectionTracker()
    @JvmField val activePeers = ConcurrentHashMap<String, Long>()
    /**
     * True means keep: a message passes only when the rate limiter does not block its sender.
     */
    @JvmField val messageFilter = MessageFilter { message ->
        val chat = message as ChatMessage
        val blocked = ChatRateLimiter.INSTANCE.shouldBlock(chat.sender, chat)
        !blocked
    }
    @JvmField @Volatile var delegate: MeshServiceDelegate? = null
    private val sessionHandler = SessionHandler(this)
    /**
     * Created after every field above it, since it receives this service; core takes this same
     * bridge as both delegate and listener.
     */
    val bridge = MeshServiceBridge(this)
    val core = MeshCore(bridge, bridge)

    /**
     * The address is mapped before the core runs, so handlePeerAnnounce can find the sender by its
     * address; packets the core later refuses are mapped too.
     */
    fun start() = transport.start({ packet, address ->
        connectionTracker.addressPeerMap[address] = packet.senderID
        core.onPacketReceived(packet, address)
    }, ::onDeviceDisconnected)

    /** The device at this address went away. */
    open fun onDeviceDisconnected(deviceAddress: String) {}

    fun stop() = transport.stop()

    fun send(packet: OutgoingPacket) = transport.send(packet)

    /** Signs the packet with this device's identity before it goes out. */
    fun preparePacket(packet: AlritixPacket): AlritixPacket {
        // Only the payload is signed, and the packet is changed in place and then returned.
        packet.signature = encryptionService.sign(packet.payload)
        return packet
    }

    fun getSessionHandler(): SessionHandler = sessionHandler

    /** A peer announced itself at this device address: it is active from now. */
    fun handlePeerAnnounce(peerDeviceAddress: String) {
        // An address that has never carried a packet is ignored.
        val peerId = connectionTracker.addressPeerMap[peerDeviceAddress] ?: return
        activePeers[peerId] = System.currentTimeMillis()
    }
}

/** Sessions with peers: a handshake record gives the session key. */
class SessionHandler(private val service: MeshService) {
    /**
     * SHA-256 of a fixed string, so every instance derives the same 32-byte key.
     */
    private val groupKey = MessageDigest.getInstance("SHA-256").digest("alritix-mesh".toByteArray())

    /** Seals a broadcast payload under the mesh's group key. */
    fun encryptPayload(payload: ByteArray): ByteArray = service.encryptionService.seal(groupKey, payload)

    /** Derives the session key from the peer's record and answers on its connection. */
    fun initiateHandshake(peerId: String, record: ParsedRecord, connection: PeerConnection) {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(record.ciphertext)
        // digest(bytes) adds the key bytes and finishes, so the session key is SHA-256 over the
        // ciphertext followed by the key bytes. That gives 32 bytes, the key size ChaCha20 takes.
        val key = digest.digest(record.keyRecord.toBytes())
        // The session is stored before the reply is sent.
        service.encryptionService.establishSession(peerId, key)
        // The reply carries this device's raw 32-byte public key as its payload.
        val hello = AlritixPacket(AlritixPacket.TYPE_HANDSHAKE, service.localPeerId, null, System.currentTimeMillis(), service.encryptionService.publicKey())
        // Addressed to the peer ID, at the device address the record arrived from.
        service.send(OutgoingPacket(service.preparePacket(hello), peerId, connection.deviceAddress, null, null, null, 0))
    }

    fun forgetPeer(peerId: String) {
        service.encryptionService.removePeer(peerId)
    }
}

/** The Bluetooth mesh service: the mesh service with its connection manager. */
class BluetoothMeshService(context: Context?, transport: MeshTransport) : MeshService(context, transport) {
    val connectionManager = ConnectionManager(connectionTracker)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Forgets the address, and drops its peer after a grace time unless it comes back. */
    override fun onDeviceDisconnected(deviceAddress: String) {
        // An address with no known peer is ignored. Otherwise the mapping is removed now, and the
        // task gets the time of the disconnect.
        val peerId = connectionTracker.addressPeerMap.remove(deviceAddress) ?: return
        Builders.launch(scope, null, null, SuspendTaskLambda(this, deviceAddress, peerId, System.currentTimeMillis(), NoCompletion), 3)
    }
}

/** The app's side of the mesh service: keeps what it is handed, and gives the local nickname. */
class MeshInbox : MeshServiceDelegate {
    /**
     * Copy-on-write lists, so readers on other threads can iterate while callbacks append.
     */
    val messages = CopyOnWriteArrayList<ChatMessage>()
    val privateMessages = CopyOnWriteArrayList<Pair<String, String>>()
    val payloads = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    @Volatile var peers: List<String> = emptyList()
        private set
    @Volatile var localNickname: String? = null

    override fun didReceiveMessage(message: ChatMessage) { messages.add(message) }
    override fun onPayloadReceived(peerId: String, bytes: ByteArray, receivedAt: Long) { payloads.add(Pair(peerId, bytes)) }
    /**
     * Incoming text, peer identification and sent payloads are not kept here.
     */
    override fun onIncomingMessage(peerId: String, text: String) {}
    override fun onPeerListUpdated(peers: List<String>) { this.peers = peers }
    override fun onPrivateMessage(peerId: String, text: String) { privateMessages.add(Pair(peerId, text)) }
    override fun getNickname(): String? = localNickname
    override fun onPeerIdentified(peerId: String, nickname: String) {}
    override fun onPayloadSent(peerId: String, bytes: ByteArray, sentAt: Long) {}
}
