/*
 * Thin list helpers: sorted needs non-null, mutually comparable items, and toIntArray needs every
 * item to be an Int, or the casts throw.
 */
package unnamed

fun toList(items: Iterable<Any?>): List<Any?> = items.toList()

@Suppress("UNCHECKED_CAST")
fun sorted(items: List<Any?>): List<Any?> = (items as List<Comparable<Any>>).sorted()

fun toIntArray(items: List<Any?>): IntArray = IntArray(items.size) { items[it] as Int }

fun limit(items: Iterable<Any?>, count: Int): List<Any?> = items.take(count)
