package androidx.compose.ui.graphics.vector

/** Stand-in for an icon: a name and the plain solid shape drawn for it. */
class ImageVector(val name: String, val shape: Shape) {
    enum class Shape { CIRCLE, SQUARE, TRIANGLE_UP, TRIANGLE_DOWN, CROSS, RING, DIAMOND }
}
