package unnamed

/** One step of a data class hash: adds the boolean's hash to the running value, then multiplies. */
fun booleanHash(acc: Int, multiplier: Int, value: Boolean): Int = (acc + value.hashCode()) * multiplier
