/*
 * EncryptionService holds the device's signing key pair and the per-peer session keys, and seals
 * and opens data with ChaCha20-Poly1305. PacketSecurity screens incoming packets and seals
 * outgoing data under a peer's session key. A peer has a session only once establishSession has
 * stored its key, and encryptFor and createEncryptedPayload return null before that.
 */
package unnamed

import com.alritix.android.protocol.AlritixPacket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Session keys per peer, this device's Ed25519 identity and Ed25519 checks. */
class EncryptionService {
    private val sessions = ConcurrentHashMap<String, ByteArray>()
    /**
     * Each instance makes a fresh key pair. Nothing here stores it, so a new service means a new
     * identity.
     */
    private val identity = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val random = SecureRandom()

    fun hasEstablishedSession(peerId: String): Boolean = sessions.containsKey(peerId)

    fun establishSession(peerId: String, key: ByteArray) {
        sessions[peerId] = key
    }

    fun sessionKey(peerId: String): ByteArray? = sessions[peerId]

    fun removePeer(peerId: String) {
        sessions.remove(peerId)
    }

    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(identity.private); update(data); sign() }

    /** The raw 32-byte public key. */
    fun publicKey(): ByteArray = identity.public.encoded.copyOfRange(12, 44)

    /** Checks an Ed25519 signature against a raw 32-byte public key. */
    fun verifyEd25519Signature(signature: ByteArray, data: ByteArray, publicKey: ByteArray): Boolean = try {
        // publicKey strips a 12-byte header from the encoded key, and the same 12-byte header is
        // put back here so X509EncodedKeySpec can parse the raw key.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + publicKey
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
        Signature.getInstance("Ed25519").run { initVerify(key); update(data); verify(signature) }
    } catch (e: Exception) {
        // Any exception, such as one from a malformed key or signature, gives false instead of
        // propagating.
        false
    }

    /** ChaCha20-Poly1305 under key, with a random nonce in front of the ciphertext. */
    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
        // A new random nonce is drawn on every call and travels in front of the output, so open
        // needs nothing else. The output is 12 bytes, plus the plaintext, plus a 16-byte tag: 5
        // plaintext bytes become 33.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        return nonce + cipher.doFinal(plaintext)
    }

    fun open(key: ByteArray, sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(sealed.copyOfRange(0, 12)))
        // Altered data or a wrong key makes doFinal throw, and input shorter than 12 bytes fails
        // at copyOfRange.
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }
}

class EncryptedPayload(val peerId: String, val ciphertext: ByteArray)

/** Which packets to take in, and encryption for a peer with an established session. */
class PacketSecurity(private val encryption: EncryptionService, private val localPeerId: String) {
    private val seen = ConcurrentHashMap.newKeySet<String>()

    /** Refuses this device's own packets, spent TTLs, stale timestamps and packets already seen. */
    fun shouldAcceptPacket(packet: AlritixPacket, deviceAddress: String): Boolean {
        // Refuses packets from this device itself and packets with a negative TTL.
        if (packet.senderID == localPeerId || packet.ttl < 0) return false
        // Allows 5 minutes either way, which is 300000 ms, so a packet stamped six minutes off is
        // refused.
        if (Math.abs(System.currentTimeMillis() - packet.timestamp) > 5 * 60 * 1000L) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(packet.payload)
        // This comes last, so refused packets never enter the set. add returns false for a repeat
        // of the same sender, timestamp and payload, and that refuses the packet.
        return seen.add(packet.senderID + "/" + packet.timestamp + "/" + digest.contentToString())
    }

    /**
     * Returns null while the peer has no session key.
     */
    fun encryptFor(peerId: String, plaintext: ByteArray): ByteArray? =
        encryption.sessionKey(peerId)?.let { encryption.seal(it, plaintext) }

    fun createEncryptedPayload(peerId: String, src: ByteArray): EncryptedPayload? =
        encryptFor(peerId, src)?.let { EncryptedPayload(peerId, it) }
}
