package androidx.compose.ui.graphics

/** Stand-in for Compose's Color: an ARGB colour. */
data class Color(val argb: Int) {
    val alpha: Float get() = ((argb ushr 24) and 0xFF) / 255f

    fun copy(alpha: Float = this.alpha): Color = Color(((alpha.coerceIn(0f, 1f) * 255 + 0.5f).toInt() shl 24) or (argb and 0xFFFFFF))

    companion object {
        val Transparent = Color(0)
        val Black = Color(0xFF000000.toInt())
        val White = Color(0xFFFFFFFF.toInt())
    }
}

/**
 * Channels are not masked, so a value above 255 spills into the next channel; Compose masks each
 * to 8 bits.
 */
fun Color(red: Int, green: Int, blue: Int) = Color((0xFF shl 24) or (red shl 16) or (green shl 8) or blue)

/** A shape: the corner radius in dp (a circle when null). */
open class Shape(val cornerDp: Float?)

/** A vertical gradient over its colours. */
class Brush(val colors: List<Color>) {
    companion object {
        fun verticalGradient(colors: List<Color>) = Brush(colors)
    }
}
