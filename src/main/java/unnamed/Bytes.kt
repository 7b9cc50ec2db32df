/*
 * Top-level wrappers that call Kotlin's ByteArray.copyOfRange and take as plain functions.
 */
package unnamed

fun copyOfRange(bytes: ByteArray, from: Int, to: Int): ByteArray = bytes.copyOfRange(from, to)

fun take(count: Int, bytes: ByteArray): List<Byte> = bytes.take(count)
