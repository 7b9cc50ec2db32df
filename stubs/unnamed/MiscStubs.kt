package unnamed

/*
 * Stand-ins for the small library classes ReflectedMethod, ResultKey, Limiter and ThrowingSink
 * use: just the members called.
 */

/** A type's no-argument constructor, found by reflection. */
open class MethodBase @Throws(NoSuchMethodException::class) constructor(val type: Class<*>) {
    val constructor: java.lang.reflect.Constructor<*> = type.getDeclaredConstructor()

    fun newInstance(): Any = constructor.newInstance()
}

data class Identifier(val value: String)

data class Option(val value: String)

data class Tag(val value: String)

/** Collects a ResultKey's fields. */
class Builder {
    @JvmField var itemTag: Any? = null
    @JvmField var displayActionTag: Any? = null
    @JvmField var actionTag: Any? = null
    @JvmField var identifier: Any? = null
    @JvmField var itemOptions: Any? = null
}

interface Source

interface Sink

/** A smoothing filter over the last size values, optionally weighted. */
class Filter(val size: Int, val weighted: Boolean)

object Filters {
    @JvmStatic
    fun of(size: Int, weighted: Boolean): Filter = Filter(size, weighted)
}


interface Visitor {
    fun accept(obj: Any?, obj2: Any?)
}

/** A node of a chain of wrapped types. */
open class Leaf(@JvmField val tag: Int)

class Wrapped(@JvmField val type: Class<*>, @JvmField val inner: Leaf, tag: Int) : Leaf(tag)
