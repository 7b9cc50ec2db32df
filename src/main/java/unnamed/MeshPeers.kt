/*
 * Keeps peer state. PeerManager maps peer IDs to mutable PeerInfo records and republishes a sorted
 * list of connected IDs after each change. ConnectionTracker maps device addresses to peer IDs,
 * and PeerActivityLog keeps a short history for each peer. All the maps are concurrent, and the
 * published list is replaced whole, so a reader always sees a finished list.
 */
package unnamed

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class PeerInfo(val id: String, var nickname: String) {
    /**
     * Set when the record is created; registerPeer and a connect refresh it.
     */
    @JvmField var lastSeen: Long = System.currentTimeMillis()
    @JvmField var connected: Boolean = false
    @JvmField var isVerified: Boolean = false
    @JvmField var signingPublicKey: ByteArray? = null
    @JvmField var keyRecord: KeyRecord? = null
}

/** The peers this device knows, by peer ID. */
class PeerManager {
    val peers = ConcurrentHashMap<String, PeerInfo>()
    @Volatile var activePeerIds: List<String> = emptyList()

    fun getPeerInfo(peerID: String): PeerInfo? = peers[peerID]

    fun getNickname(peerID: String): String? = peers[peerID]?.nickname

    fun registerPeer(peerID: String, nickname: String) {
        // A new peer is created with this nickname; a known peer has its nickname replaced.
        val info = peers.getOrPut(peerID) { PeerInfo(peerID, nickname) }
        info.nickname = nickname
        info.lastSeen = System.currentTimeMillis()
        refreshPeers()
    }

    fun setPeerConnected(peerID: String, connected: Boolean) {
        // An unknown peer is created with its ID standing in as its nickname. A disconnect leaves
        // lastSeen as it was.
        val info = peers.getOrPut(peerID) { PeerInfo(peerID, peerID) }
        info.connected = connected
        if (connected) info.lastSeen = System.currentTimeMillis()
        refreshPeers()
    }

    /** Accepts a peer whose signing key is new or the one it announced before. */
    fun authenticatePeer(peerID: String, nickname: String, v1PublicKey: ByteArray, senderPublicKey: ByteArray, signature: KeyRecord): Boolean {
        val info = peers.getOrPut(peerID) { PeerInfo(peerID, nickname) }
        val known = info.signingPublicKey
        // The first key seen is kept; a different key later is refused, and the record is left
        // unchanged.
        if (known != null && !known.contentEquals(senderPublicKey)) return false
        info.signingPublicKey = senderPublicKey
        info.keyRecord = signature
        info.nickname = nickname
        info.isVerified = true
        refreshPeers()
        return true
    }

    /** Rebuilds the list of connected peers. */
    fun refreshPeers() {
        // For example, with b and a connected and c not, the list becomes [a, b].
        activePeerIds = peers.values.filter { it.connected }.map { it.id }.sorted()
    }

    fun removePeer(peerID: String, notify: Boolean) {
        peers.remove(peerID)
        // With notify false, activePeerIds can still list the removed peer until the next refresh.
        if (notify) refreshPeers()
    }
}

/** Device addresses and the peers behind them. */
class ConnectionTracker {
    val addressPeerMap = ConcurrentHashMap<String, String>()

    fun removePeer(peerID: String) {
        // Removes every address mapped to this peer, not just one.
        addressPeerMap.values.removeIf { it == peerID }
    }
}

class ConnectionManager(val connectionTracker: ConnectionTracker)

/** A link to one peer's device. */
class PeerConnection(val deviceAddress: String)

open class PeerEvent(val text: String, val time: Date)
class IncomingMessageEvent(text: String, time: Date) : PeerEvent(text, time)
class PrivateMessageEvent(text: String, time: Date) : PeerEvent(text, time)

/** The recent activity of each peer, and the peer lists each transport reported. */
object PeerActivityLog {
    val events = ConcurrentHashMap<String, MutableList<PeerEvent>>()
    val peerLists = ConcurrentHashMap<String, List<String>>()

    fun logEvent(peerId: String, event: PeerEvent) {
        // The lists are synchronized, since events for one peer may be logged from several
        // threads.
        val list = events.getOrPut(peerId) { java.util.Collections.synchronizedList(ArrayList()) }
        list.add(event)
        // Keeps the newest 100 events: the 101st event pushes out the oldest.
        while (list.size > 100) list.removeAt(0)
    }

    fun logPeers(transport: String, peers: List<String>) {
        // A copy is stored, so later changes to the caller's list do not show here; the
        // transport's earlier list is replaced.
        peerLists[transport] = ArrayList(peers)
    }
}
