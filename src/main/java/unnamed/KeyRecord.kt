/*
 * Packs a key number into its shortest little-endian bytes; ParsedRecord pairs that key with
 * ciphertext, and the handshake hashes the two together.
 */
package unnamed

/** A key of up to eight bytes, kept as a little-endian number. */
class KeyRecord(val value: Long) {
    /** The shortest little-endian form: trailing zero bytes dropped, at least one byte. */
    fun toBytes(): ByteArray {
        var length = 8
        // Drop the top byte while it is zero; ushr keeps sign bits out, so 0x0102 gives the bytes
        // 02 01 and any negative value keeps all eight.
        while (length > 1 && (value ushr ((length - 1) * 8)) and 0xFF == 0L) length--
        return ByteArray(length) { (value ushr (it * 8)).toByte() }
    }
}

class ParsedRecord(val keyRecord: KeyRecord, val ciphertext: ByteArray)
