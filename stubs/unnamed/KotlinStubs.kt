package unnamed

/*
 * Stand-ins for the stdlib and Compose names CompassRenderer is written against (rects, colour
 * roles, the seeded random): just the members called.
 */

/** A rectangle. */
class Rect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float)

/** Material colour roles. */
enum class ColorSchemeKeyTokens { OnSurface, OnSurfaceVariant }

/** The stdlib's XorWow random. */
class XorWowRandom {
    /**
     * The state is public and unseeded here, while the stdlib's constructor seeds it and rejects
     * an all-zero x, y, z, w.
     */
    @JvmField var x = 0
    @JvmField var y = 0
    @JvmField var z = 0
    @JvmField var w = 0
    @JvmField var v = 0
    @JvmField var addend = 0

    fun nextInt(): Int {
        var t = x
        t = t xor (t ushr 2)
        x = y
        y = z
        z = w
        val v0 = v
        w = v0
        t = (t xor (t shl 1)) xor v0 xor (v0 shl 4)
        v = t
        addend += 362437
        return t + addend
    }

    fun nextFloat(): Float = (nextInt() ushr 8) / 16777216f
}
