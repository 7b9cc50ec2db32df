/*
 * Standalone helpers for hashing and printing a float field, and for building Wrapped nodes that
 * either keep a Leaf's tag or replace it.
 */
package unnamed

/** One step of a data class hash: adds the float's hash to the running value, then multiplies. */
fun floatHash(value: Float, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier

/**
 * Returns the finished string, so this is the last append.
 */
fun appendAndClose(builder: StringBuilder, value: Float, close: Char): String =
    builder.append(value).append(close).toString()

/** Wraps a chain node with a type. */
fun wrap(type: Class<*>, inner: Leaf): Wrapped = Wrapped(type, inner, inner.tag)

/** The same wrapping with a new tag. */
fun tag(node: Wrapped, tag: Int): Wrapped = Wrapped(node.type, node.inner, tag)

/** Installs the chain; nothing in the app reads it back, so nothing is kept. */
@Suppress("UNUSED_PARAMETER")
fun install(chain: Leaf) {}
