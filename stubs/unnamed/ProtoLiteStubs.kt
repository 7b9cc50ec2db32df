/*
 * Default instances live in one shared concurrent map, and unknown fields are kept as growable tag
 * and value arrays. The other types are empty classes or interfaces with only the members callers
 * touch.
 */
package unnamed

import com.google.protobuf.ByteString
import java.util.concurrent.ConcurrentHashMap

/*
 * Stand-ins for the protobuf-lite runtime classes that ConfigMessage and UnknownFieldSchema are
 * written against under short names (generated message base, lists, message info, builders,
 * unknown field sets, schema helpers): just the members called. ByteString and the coded streams
 * are protobuf-javalite's own.
 */

/** The generated message base: registered default instances and the runtime operations m. */
abstract class qq5 {
    /** Operation ids: 1 is initialized, 3 schema info, 4 new instance, 5 builder, 6 default. */
    abstract fun m(method: Int, arg: qq5?): Any?

    companion object {
        private val defaults = ConcurrentHashMap<Class<*>, qq5>()

        @JvmStatic
        fun h(type: Class<*>, defaultInstance: qq5) {
            defaults[type] = defaultInstance
        }

        // Gives null for a type whose default instance is not registered yet. Protobuf's
        // GeneratedMessageLite.getDefaultInstance first initializes the class so its static
        // registration runs, and throws IllegalStateException if none results.
        @JvmStatic
        fun defaultInstanceOf(type: Class<*>): qq5? = defaults[type]
    }
}

/** A message or its builder. */
interface ct5

class ConfigOptions

class ConfigLevel

/** A repeated field's list. */
open class dr5(val items: List<Any?>)

/** The empty repeated list. */
class ut5 private constructor() : dr5(emptyList()) {
    companion object {
        @JvmField val d = ut5()
    }
}

/** A bytes field's value. */
open class ar5(val bytes: ByteString)

class tq5 private constructor() : ar5(ByteString.EMPTY) {
    companion object {
        @JvmField val d = tq5()
    }
}

/** Checks that a number is a known value of one enum field. */
class EnumVerifier(private val known: IntRange) {
    fun isInRange(number: Int): Boolean = number in known
}

object EnumVerifiers {
    @JvmField val typeVerifier = EnumVerifier(0..3)
    @JvmField val modeVerifier = EnumVerifier(0..2)
    @JvmField val categoryVerifier = EnumVerifier(0..4)
    @JvmField val statusVerifier = EnumVerifier(0..2)
}

/** A builder over a copy of the message type's default instance. */
class MessageBuilder(val tag: Int, val defaultInstance: qq5) : ct5 {
    /**
     * Builds without the isInitialized check in protobuf's Builder.build, which throws
     * UninitializedMessageException when required fields are missing. The tag is ignored.
     */
    fun build(): qq5 = defaultInstance.m(4, null) as qq5
}

/** Raw message info: the default instance, the field layout string and its objects. */
class xt5(val defaultInstance: qq5, val info: String, val objects: Array<Any?>)

/** A message's unknown fields, as (tag, value) pairs. */
class UnknownFieldSet private constructor(@JvmField var count: Int, @JvmField var tags: IntArray, @JvmField var objects: Array<Any?>, @JvmField var isMutable: Boolean) {
    @JvmField var memoizedSerializedSize = -1

    fun add(tag: Int, value: Any?) {
        // Adding to an immutable set throws IllegalStateException here, where protobuf's
        // UnknownFieldSetLite throws UnsupportedOperationException.
        check(isMutable) { "Unknown fields are immutable" }
        if (count == tags.size) {
            tags = tags.copyOf(maxOf(8, count * 2))
            objects = objects.copyOf(tags.size)
        }
        tags[count] = tag
        objects[count] = value
        count++
        memoizedSerializedSize = -1
    }

    override fun equals(other: Any?): Boolean = other is UnknownFieldSet && count == other.count &&
        tags.copyOf(count).contentEquals(other.tags.copyOf(count)) && objects.copyOf(count).contentEquals(other.objects.copyOf(count))

    override fun hashCode(): Int = (17 * 31 + count) * 31 + tags.copyOf(count).contentHashCode() + objects.copyOf(count).contentHashCode() * 31

    companion object {
        @JvmField val DEFAULT_INSTANCE = UnknownFieldSet(0, IntArray(0), arrayOf(), false)

        @JvmStatic
        fun newInstance() = UnknownFieldSet(0, IntArray(8), arrayOfNulls(8), true)

        fun merged(first: UnknownFieldSet, second: UnknownFieldSet): UnknownFieldSet {
            val result = newInstance()
            for (set in listOf(first, second)) for (i in 0 until set.count) result.add(set.tags[i], set.objects[i])
            return result
        }
    }
}

/** A message: builds partial instances of its type. */
interface MessageBase {
    fun newBuilderForType(): MessageBuilderBase
}

interface MessageBuilderBase {
    fun buildPartial(): Any
}

/** A generated lite message with its unknown fields. */
abstract class ProtoMessage : MessageBase {
    @JvmField var unknownFields: UnknownFieldSet = UnknownFieldSet.DEFAULT_INSTANCE

    abstract fun newMutableInstance(): Any
}

/** What a message's schema does. */
interface MessageCodec {
    fun mergeFrom(mutableTarget: Any, sourceObject: Any)
    fun resetUnknownFieldsMutable(message: Any)
    fun isInitialized(message: Any): Boolean
    fun equalsUnknownFields(first: ProtoMessage, second: ProtoMessage): Boolean
    fun parseFrom(message: Any, input: com.google.protobuf.CodedInputStream, extensionRegistryLite: com.google.protobuf.ExtensionRegistryLite)
    fun hashUnknownFields(message: ProtoMessage): Int
    fun getSerializedSize(message: ProtoMessage): Int
    fun parseFromBytes(message: Any, data: ByteArray, offset: Int, limit: Int, options: ParseOptions)
    fun writeTo(message: Any, writer: FieldWriter)
    fun newInstance(): Any
}

class ParseOptions

interface FieldWriter

/** Extensions support; only extendable messages have any. */
class InitializationChecker

/** Reads and writes messages' unknown fields. */
class UnknownFieldsHelper {
    companion object {
        /** The message's unknown fields, made mutable (a new set in place of the shared empty one). */
        @JvmStatic
        fun mutableUnknownFields(message: Any): UnknownFieldSet {
            val proto = message as ProtoMessage
            if (proto.unknownFields === UnknownFieldSet.DEFAULT_INSTANCE) proto.unknownFields = UnknownFieldSet.newInstance()
            return proto.unknownFields
        }
    }
}

object SchemaUtil {
    /** Gives the target the unknown fields of both, the target's first. */
    @JvmStatic
    fun mergeUnknownFields(helper: UnknownFieldsHelper, target: Any, source: Any) {
        val to = target as ProtoMessage
        val from = (source as ProtoMessage).unknownFields
        if (from.count == 0) return
        to.unknownFields = UnknownFieldSet.merged(to.unknownFields, from)
    }
}

object Errors {
    /** Only an extendable message can go on; no message here is. */
    @JvmStatic
    fun checkExtendable(message: Any): Nothing = throw ClassCastException("${message.javaClass.name} is not an extendable message")

    @JvmStatic
    fun invalidMessage(message: Any): RuntimeException =
        RuntimeException(com.google.protobuf.InvalidProtocolBufferException("Protocol message contained an invalid tag (zero)."))

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
