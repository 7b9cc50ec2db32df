/*
 * Helpers for hash steps, for errors naming the value's runtime class (the text ends in null for a
 * null value), and for three-part string joins.
 */
package unnamed

/** One step of a data class hash: adds the boolean's hash to the running value, then multiplies. */
fun booleanHash(acc: Int, multiplier: Int, value: Boolean): Int = (acc + value.hashCode()) * multiplier

fun unsupported(value: Any?): UnsupportedOperationException =
    UnsupportedOperationException("Not supported for " + value?.javaClass?.name)

fun concat(a: String, b: Int, c: String): String = a + b + c
