package unnamed

/*
 * Stand-ins for the Tink registry values Helpers.kt builds for ChaCha20-Poly1305 (key managers,
 * templates, key classes, variants and output prefixes): just the members called.
 */

/** A ChaCha20-Poly1305 key: 32 bytes. */
class ch0(val keyBytes: ByteArray = ByteArray(32))

/** ChaCha20-Poly1305 parameters: the key's variant. */
class yg0(val variant: z6 = z6.r)

/** A key manager: the key class it makes and its serialization index. */
class mi3(@JvmField val keyClass: Class<*>, @JvmField val index: SerializationIndex)

class he2(@JvmField val keyClass: Class<*>, @JvmField val index: SerializationIndex)

/** A key template: the key type URL and its serialization index. */
class ki3(@JvmField val typeUrl: String, @JvmField val index: SerializationIndex)

class fe2(@JvmField val typeUrl: String, @JvmField val index: SerializationIndex)

/** Key variants: q unknown, r TINK, s CRUNCHY, t NO_PREFIX. */
enum class z6 { q, r, s, t }

/** Output prefix types: b UNKNOWN, c TINK, d LEGACY, e RAW, f CRUNCHY. */
enum class js3 { b, c, d, e, f }

object hi4 {
    @JvmStatic
    fun n(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}
