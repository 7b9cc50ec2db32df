/*
 * Message info is found through a static getDefaultInstance() reached by reflection, and each
 * source answers null for a type it does not know.
 */
package unnamed

import java.nio.charset.Charset

/*
 * Stand-ins for protobuf's message info factories and schema sources that TaggedWrapper builds
 * (kinds 0 and 4): just the members called. A generated message is a class with a static
 * getDefaultInstance().
 */

object ProtoRuntime

object ProtoCharsets {
    @JvmField val DEFAULT_CHARSET: Charset = Charsets.UTF_8
}

object InternalCharsets {
    @JvmField val DEFAULT_CHARSET: Charset = Charsets.UTF_8
}

object PlatformSupport {
    @JvmField val memoryClass: Class<*>? = try { Class.forName("libcore.io.Memory") } catch (e: Exception) { null }
}

interface InfoFactory {
    fun isSupported(type: Class<*>): Boolean
    fun messageInfoFor(type: Class<*>): Any
}

private fun defaultInstance(type: Class<*>): Any? =
    try { type.getMethod("getDefaultInstance").invoke(null) } catch (e: ReflectiveOperationException) { null }

/** Kind 0 reads generated messages; kind 1 supports none. */
class BasicInfoFactory(private val kind: Int) : InfoFactory {
    override fun isSupported(type: Class<*>): Boolean = kind == 0 && defaultInstance(type) != null

    /**
     * Returns the default instance itself, not the message info that protobuf's generated factory
     * builds from it. Protobuf's factory also supports only GeneratedMessageLite subclasses, not
     * any class with a getDefaultInstance().
     */
    override fun messageInfoFor(type: Class<*>): Any {
        check(kind == 0) { "This should never be called." }
        return defaultInstance(type) ?: throw IllegalArgumentException("Unsupported message type: ${type.name}")
    }

    companion object {
        @JvmField val GENERATED = BasicInfoFactory(0)
    }
}

/** The first of its factories that supports a type answers for it. */
class CompositeInfoFactory : InfoFactory {
    @JvmField var factories: Array<InfoFactory> = emptyArray()

    override fun isSupported(type: Class<*>): Boolean = factories.any { it.isSupported(type) }

    override fun messageInfoFor(type: Class<*>): Any =
        factories.firstOrNull { it.isSupported(type) }?.messageInfoFor(type)
            ?: throw UnsupportedOperationException("No factory is available for message type: ${type.name}")
}

interface InfoSource {
    /** The schema of the type, or null when this source does not know it. */
    fun schemaFor(type: Class<*>): Any?
}

object GeneratedInfoSource : InfoSource {
    override fun schemaFor(type: Class<*>): Any? = defaultInstance(type)
}

/** Schemas registered by hand, at most capacity of them. */
class IndexedInfoSource(private val capacity: Int) : InfoSource {
    private val schemas = LinkedHashMap<Class<*>, Any>()

    fun register(type: Class<*>, schema: Any) {
        check(schemas.size < capacity || schemas.containsKey(type)) { "Full" }
        schemas[type] = schema
    }

    override fun schemaFor(type: Class<*>): Any? = schemas[type]
}

/** Asks its sources in order. */
class CompositeInfoSource(val tag: Int, private val sources: Array<InfoSource>) : InfoSource {
    override fun schemaFor(type: Class<*>): Any? = sources.firstNotNullOfOrNull { it.schemaFor(type) }
}
