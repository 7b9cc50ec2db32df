package unnamed

/** One step of a data class hash: adds the float's hash to the running value, then multiplies. */
fun floatHash(value: Float, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier

fun appendAndClose(builder: StringBuilder, value: Float, close: Char): String =
    builder.append(value).append(close).toString()
