package unnamed

/** One step of a data class hash: adds the int to the running value, then multiplies. */
fun intHash(value: Int, acc: Int, multiplier: Int): Int = (acc + value) * multiplier
