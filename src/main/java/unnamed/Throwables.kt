/*
 * A top-level function that exposes Throwable.addSuppressed as a plain call.
 */
package unnamed

fun addSuppressed(target: Throwable, suppressed: Throwable) = target.addSuppressed(suppressed)
