/*
 * Hash-step and logging helpers; the warning text joins its four parts by string conversion, so a
 * null part prints as null.
 */
package unnamed

/** One step of a data class hash: adds the int to the running value, then multiplies. */
fun intHash(value: Int, acc: Int, multiplier: Int): Int = (acc + value) * multiplier

/** Logs a warning under tag, its message made of the four parts. */
fun logWarning(a: String, b: Any?, c: String, d: Any?, tag: String) {
    android.util.Log.w(tag, a + b + c + d)
}
