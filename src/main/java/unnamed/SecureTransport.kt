/*
 * Tracks handshake state for each peer in a concurrent map keyed by peer id. startHandshake always
 * replaces the entry and completeHandshake marks it established, so hasEstablishedSession turns
 * true only after both calls, in that order.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

/** The secure session with one peer: active once a handshake starts, established when it ends. */
class PeerSession {
    @JvmField @Volatile var active: Boolean = true
    @Volatile var established: Boolean = false
}

/** This device's sessions with its peers. */
class SessionStore(private val myPeerID: String) {
    private val sessions = ConcurrentHashMap<String, PeerSession>()

    fun getMyPeerID(): String = myPeerID

    fun findSession(peerID: String): PeerSession? = sessions[peerID]

    fun hasEstablishedSession(peerID: String): Boolean = sessions[peerID]?.established == true

    /** Starts (or restarts) the handshake with the peer: a new session, not yet established. */
    fun startHandshake(peerID: String) {
        // Replacing the entry drops any established session, so the peer stays unestablished until
        // the handshake completes again.
        sessions[peerID] = PeerSession()
    }

    fun completeHandshake(peerID: String) {
        // With no entry, ?. skips the write, so completing before starting has no effect.
        sessions[peerID]?.established = true
    }
}

/** The secure transport's sessions. */
class SecureTransport(@JvmField val sessions: SessionStore)

/** A secure session with peers, as the mesh sees it. */
interface Session {
    fun getMyPeerID(): String
    fun hasEstablishedSession(str: String): Boolean
    fun initiateHandshake(peerID: String)
}
