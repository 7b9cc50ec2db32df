package unnamed

/*
 * Stand-ins for stdlib and Compose names CompassRenderer is written against under short names
 * (pairs and triples, list helpers, rects, colour roles, the seeded random): just the members
 * called.
 */

/** A rectangle: b left, c top, d right, e bottom. */
class pm0(@JvmField val b: Float, @JvmField val c: Float, @JvmField val d: Float, @JvmField val e: Float)

/** Material colour roles. */
enum class bo0 { OnSurface, OnSurfaceVariant }

/** The stdlib's XorWow random: b..g its state; c draws an int, b a float in [0, 1). */
class me5 {
    @JvmField var b = 0
    @JvmField var c = 0
    @JvmField var d = 0
    @JvmField var e = 0
    @JvmField var f = 0
    @JvmField var g = 0

    fun c(): Int {
        var t = b
        t = t xor (t ushr 2)
        b = c
        c = d
        d = e
        val v0 = f
        e = v0
        t = (t xor (t shl 1)) xor v0 xor (v0 shl 4)
        f = t
        g += 362437
        return t + g
    }

    fun b(): Float = (c() ushr 8) / 16777216f
}
