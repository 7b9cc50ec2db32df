/*
 * Clamp helpers built on coerceIn; each throws IllegalArgumentException when min is greater than
 * max.
 */
package unnamed

fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)

fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

fun clampFloat(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
