/*
 * Checks that an event is authentic before use. admit recomputes the NIP-01 id and compares it
 * with the claimed one, then passes the hex-decoded signature, id and pubkey to Schnorr.verify.
 * Schnorr.verify runs BIP-340 verification over BouncyCastle's secp256k1 curve. Any exception,
 * from bad hex or a point not on the curve, counts as a rejection.
 */
package com.alritix.android.nostr

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves

/** Admits an event only when its id is its NIP-01 hash and its BIP-340 signature verifies. */
class VerifiedEventFilter {
    fun admit(event: NostrEvent): Boolean = try {
        // The length check rejects a short or long id before hashing; the claimed id is lowercased
        // because computeId emits lowercase hex.
        event.id.length == 64 && event.computeId() == event.id.lowercase() &&
            Schnorr.verify(event.sig.hexToBytes(), event.id.hexToBytes(), event.pubkey.hexToBytes())
    } catch (e: Exception) {
        false
    }
}

/** BIP-340 Schnorr signatures over secp256k1. */
object Schnorr {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val p: BigInteger = curve.curve.field.characteristic

    fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val tagHash = MessageDigest.getInstance("SHA-256").digest(tag.toByteArray())
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(tagHash)
        digest.update(tagHash)
        parts.forEach { digest.update(it) }
        return digest.digest()
    }

    /**
     * Trims or left-pads BigInteger's two's-complement bytes to exactly 32: a leading sign byte is
     * dropped, and a short value gets leading zeros.
     */
    fun bytes32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return ByteArray(32).also { System.arraycopy(raw, maxOf(0, raw.size - 32), it, maxOf(0, 32 - raw.size), minOf(32, raw.size)) }
    }

    fun verify(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean {
        if (signature.size != 64 || publicKey.size != 32) return false
        val x = BigInteger(1, publicKey)
        if (x >= p) return false
        // lift_x: the point with this x and an even y.
        val point = curve.curve.decodePoint(byteArrayOf(2) + publicKey)
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        // BIP-340 range checks: r must be below the field prime p, and s below the group order n.
        if (r >= p || s >= n) return false
        val e = BigInteger(1, taggedHash("BIP0340/challenge", signature.copyOfRange(0, 32), publicKey, message)).mod(n)
        // Computes R = s·G − e·P, writing −e as n − e.
        val rPoint = curve.g.multiply(s).add(point.multiply(n.subtract(e))).normalize()
        // The signature fails if R is infinity or has an odd y; only otherwise is its x compared
        // with r.
        if (rPoint.isInfinity || rPoint.affineYCoord.toBigInteger().testBit(0)) return false
        return rPoint.affineXCoord.toBigInteger() == r
    }
}
