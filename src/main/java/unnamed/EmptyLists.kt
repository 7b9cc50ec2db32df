/*
 * One shared empty list, reachable from Java as a static field.
 */
package unnamed

@JvmField
val EMPTY: List<Any?> = emptyList()
