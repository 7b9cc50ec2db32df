/*
 * Plain value holders whose constructors check nothing; hi4.n hands straight on to
 * String.startsWith.
 */
package unnamed

/*
 * Stand-ins for the Tink registry values Helpers.kt builds for ChaCha20-Poly1305 (key managers,
 * templates, key classes, variants and output prefixes): just the members called.
 */

/** A ChaCha20-Poly1305 key: 32 bytes. */
class ch0(val keyBytes: ByteArray = ByteArray(32))

/** ChaCha20-Poly1305 parameters: the key's variant. */
class yg0(val variant: ChaCha20Poly1305Variant = ChaCha20Poly1305Variant.TINK)

/** A key manager: the key class it makes and its serialization index. */
class mi3(@JvmField val keyClass: Class<*>, @JvmField val index: SerializationIndex)

class he2(@JvmField val keyClass: Class<*>, @JvmField val index: SerializationIndex)

/** A key template: the key type URL and its serialization index. */
class ki3(@JvmField val typeUrl: String, @JvmField val index: SerializationIndex)

class fe2(@JvmField val typeUrl: String, @JvmField val index: SerializationIndex)

/** Key variants. */
enum class ChaCha20Poly1305Variant { UNKNOWN, TINK, CRUNCHY, NO_PREFIX }

/** Output prefix types. */
enum class OutputPrefixType { UNKNOWN_PREFIX, TINK, LEGACY, RAW, CRUNCHY }

object hi4 {
    @JvmStatic
    fun n(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}
