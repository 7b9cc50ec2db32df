package unnamed

/*
 * Stand-ins for the Tink keyset classes TaggedWrapper kind 2 uses (the manager's builder and the
 * handle made from it): just the members called.
 */

class KeysetData(val primaryKeyId: Int, val keyIds: List<Int>)

class KeysetBuilder {
    private val keyIds = ArrayList<Int>()
    private var primary = 0

    fun addKey(id: Int, makePrimary: Boolean): KeysetBuilder {
        keyIds.add(id)
        if (makePrimary || primary == 0) primary = id
        return this
    }

    fun build(): KeysetData = KeysetData(primary, ArrayList(keyIds))
}

class KeysetEditor(@JvmField val builder: Any)

/** An immutable view of a keyset at one moment. */
class KeysetSnapshot private constructor(val data: KeysetData) {
    companion object {
        @JvmStatic
        fun fromKeyset(data: KeysetData): KeysetSnapshot = KeysetSnapshot(KeysetData(data.primaryKeyId, data.keyIds.toList()))
    }
}

class KeysetConfig(
    @JvmField val context: Any?,
    @JvmField val keysetName: Any?,
    @JvmField val prefFileName: Any?,
    @JvmField val keysetEditor: Any?
)
