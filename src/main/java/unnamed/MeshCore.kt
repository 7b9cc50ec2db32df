/*
 * Routes packets from the transport. MeshCore checks each packet with its delegate, marks the
 * sender connected and then sorts the packet by type. Announces register the sender's nickname and
 * handle its address; messages become ChatMessages; handshake records start a session; every other
 * type is handed on as a raw payload. The delegate is asked for decisions and crypto work, while
 * the listener only hears results; MeshService passes one bridge object in both roles.
 */
package unnamed

import com.alritix.android.protocol.AlritixPacket
import java.security.MessageDigest
import java.util.Date

/** What the mesh core asks of its owner. */
interface MeshCoreDelegate {
    fun getPeerRecord(peerID: String): PeerInfo?
    fun sendPacket(packet: AlritixPacket)
    fun getPeerNickname(peerID: String): String?
    fun handlePeerAnnounce(peerDeviceAddress: String)
    fun getBroadcastRecipient(): ByteArray
    fun encryptPayload(payload: ByteArray): ByteArray?
    fun initiateHandshake(peerId: String, rec: ParsedRecord, conn: PeerConnection)
    fun removeNoiseSession(peerId: String)
    fun encryptFor(peerId: String, plaintext: ByteArray): ByteArray?
    fun registerPeerKey(peerID: String, advertisedNickname: String)
    fun shouldAcceptPacket(packet: AlritixPacket, deviceAddress: String): Boolean
    fun hasSession(peerId: String): Boolean
    fun getLocalNickname(): String?
    fun verifySignature(signature: ByteArray, data: ByteArray, publicKey: ByteArray): Boolean
    /**
     * The signature arrives as a KeyRecord, and PeerManager's implementation stores it as the
     * peer's key record.
     */
    fun authenticatePeer(peerID: String, nickname: String, v1PublicKey: ByteArray, senderPublicKey: ByteArray, signature: KeyRecord): Boolean
    fun createEncryptedPayload(peerId: String, src: ByteArray): EncryptedPayload?
}

/** What the mesh core tells its owner. */
interface MeshCoreListener {
    fun dispatchMessage(chatMessage: ChatMessage)
    fun notifyPayloadReceived(peerId: String, bytes: ByteArray, receivedAt: Long)
    fun recordIncomingMessage(peerId: String, text: String)
    fun notifyPeersUpdated(peers: List<String>)
    fun disconnectPeer(peerID: String)
    fun recordPrivateMessage(peerId: String, text: String)
    fun onPeerIdentified(peerId: String, nickname: String)
    fun onPayloadSent(peerId: String, bytes: ByteArray, sentAt: Long)
    fun setPeerConnected(peerDeviceAddress: String)
}

/** What the app hears from the mesh service. */
interface MeshServiceDelegate {
    fun didReceiveMessage(message: ChatMessage)
    fun onPayloadReceived(peerId: String, bytes: ByteArray, receivedAt: Long)
    fun onIncomingMessage(peerId: String, text: String)
    fun onPeerListUpdated(peers: List<String>)
    fun onPrivateMessage(peerId: String, text: String)
    fun getNickname(): String?
    fun onPeerIdentified(peerId: String, nickname: String)
    fun onPayloadSent(peerId: String, bytes: ByteArray, sentAt: Long)
}

/**
 * The mesh core: takes what the transport receives, asks the delegate whether to accept it and
 * tells the listener what arrived.
 */
class MeshCore(val delegate: MeshCoreDelegate, val listener: MeshCoreListener) {
    fun onPacketReceived(packet: AlritixPacket, deviceAddress: String) {
        // Rejected packets stop here, before the sender is marked connected.
        if (!delegate.shouldAcceptPacket(packet, deviceAddress)) return
        // This passes the sender's peer ID, not the device address.
        listener.setPeerConnected(packet.senderID)
        when (packet.type) {
            AlritixPacket.TYPE_ANNOUNCE -> {
                // The announce payload is read as nickname text in the default charset. The key is
                // registered before the device address is handled.
                delegate.registerPeerKey(packet.senderID, String(packet.payload))
                delegate.handlePeerAnnounce(deviceAddress)
            }
            AlritixPacket.TYPE_MESSAGE -> {
                val text = String(packet.payload)
                // The raw text is recorded before the chat message is dispatched.
                listener.recordIncomingMessage(packet.senderID, text)
                // Sender, time and a digest of the text, so two messages never share an id.
                val digest = MessageDigest.getInstance("SHA-256").digest(packet.payload).joinToString("") { "%02x".format(it) }
                // Each digest byte becomes two lowercase hex digits, so SHA-256 gives 64
                // characters. A sender "p1" at time 1000 gets the id "p1:1000:" followed by those
                // 64 characters.
                listener.dispatchMessage(
                    ChatMessage(packet.senderID + ":" + packet.timestamp + ":" + digest, packet.senderID, text, Date(packet.timestamp), MessageType.Message)
                )
            }
            // A handshake record opens a session with the sender at this device; one that does
            // not parse is dropped.
            AlritixPacket.TYPE_HANDSHAKE -> UndeliveredElementsKt.parseRecord(packet.payload)?.let {
                // The reply travels over a connection built from the device address the packet
                // arrived on.
                delegate.initiateHandshake(packet.senderID, it, PeerConnection(deviceAddress))
            }
            else -> listener.notifyPayloadReceived(packet.senderID, packet.payload, packet.timestamp)
        }
    }
}
