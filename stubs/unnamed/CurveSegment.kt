package unnamed

/**
 * Stand-in for the arc curve fit's segment: from (x1, y1) at time start to (x2, y2) at time end,
 * along a straight line (mode 3) or a quarter ellipse that starts vertical (modes 1 and 4) or
 * horizontal (modes 2 and 5).
 */
class CurveSegment(
    val mode: Int,
    val start: Float,
    val end: Float,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float
) {
    fun getX(time: Float): Float = pos(time).first

    fun getY(time: Float): Float = pos(time).second

    private fun pos(time: Float): Pair<Float, Float> {
        val t = ((time - start) / (end - start)).coerceIn(0f, 1f)
        if (mode == 3) return Pair(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t)
        val angle = t * Math.PI / 2
        val s = Math.sin(angle).toFloat()
        val c = Math.cos(angle).toFloat()
        return if (mode == 1 || mode == 4) Pair(x1 + (x2 - x1) * (1 - c), y1 + (y2 - y1) * s)
        else Pair(x1 + (x2 - x1) * s, y1 + (y2 - y1) * (1 - c))
    }
}
