package unnamed

/** A hash container's initial capacity for this many entries at the default load factor. */
fun capacityFor(expectedSize: Int): Int =
    if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1.0f).toInt()
