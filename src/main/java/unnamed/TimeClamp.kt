package unnamed

fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
