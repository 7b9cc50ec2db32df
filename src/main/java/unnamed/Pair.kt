package unnamed

/** Two values. */
data class Pair<out A, out B>(@JvmField val first: A, @JvmField val second: B)
