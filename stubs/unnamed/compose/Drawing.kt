/*
 * All drawing goes through one anti-aliased Paint on the android Canvas, reset before each call so
 * that no style carries over from the last one.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/*
 * Stand-ins for Compose's drawing API over android.graphics, under the readable names the bubble
 * renderer uses (DrawingScope, ColorValue, ...) and the Compose ones CompassRenderer uses
 * (AndroidPath, AndroidPaths, ...). Colours are packed as Compose packs sRGB: the ARGB int in the high 32 bits.
 */

class ColorValue(@JvmField val value: Long) {
    companion object {
        @JvmField val GRADIENT_END: Long = pack(0x00000000)
        @JvmField val OUTLINE: Long = pack(0xFFFFFFFF.toInt())

        @JvmStatic fun pack(argb: Int): Long = argb.toLong() shl 32

        @JvmStatic fun alphaOf(color: Long): Float = ((color ushr 56) and 0xFF).toFloat() / 255f

        @JvmStatic
        fun withAlpha(alpha: Float, color: Long): Long {
            val a = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
            val rgb = ((color ushr 32).toInt()) and 0xFFFFFF
            return pack((a shl 24) or rgb)
        }
    }
}

object ColorConversions {
    @JvmStatic fun toArgb(color: Long): Int = (color ushr 32).toInt()
}

class ColorStop(val offset: Float, val color: ColorValue)

/** A brush: a shader for a paint. */
class Brush(val shader: Shader)

object GradientBrushes {
    /**
     * A radius below 0.01 is raised to 0.01, so a zero radius draws here. In Compose it throws,
     * because Compose's radial brush passes the radius to Android's RadialGradient, which rejects
     * radii not above zero.
     */
    @JvmStatic
    fun radialGradient(stops: Array<ColorStop>, center: Long, radius: Float, defaults: Int): Brush = Brush(
        RadialGradient(
            Offset.x(center), Offset.y(center), maxOf(radius, 0.01f),
            stops.map { ColorConversions.toArgb(it.color.value) }.toIntArray(),
            stops.map { it.offset }.toFloatArray(), Shader.TileMode.CLAMP
        )
    )
}

/** A stroke: its width (the other fields are Compose's miter, cap and join). */
open class StrokeStyle(@JvmField val width: Float, val miter: Float, val cap: Int, val join: Int, defaults: Int)


class DrawContext(private val canvas: Canvas) {
    fun canvas(): Canvas = canvas
}

object CanvasInterop {
    @JvmStatic fun nativeCanvas(canvas: Canvas): Canvas = canvas
}

/** A draw scope: the canvas and the size (width and height packed as float bits). */
open class DrawingScope(val canvas: Canvas, private val width: Float, private val height: Float) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun size(): Long = Offset.pack(width, height)

    fun drawContext(): DrawContext = DrawContext(canvas)

    fun drawCircle(brush: Brush, radius: Float, center: Long) {
        paint.reset()
        paint.isAntiAlias = true
        paint.shader = brush.shader
        canvas.drawCircle(Offset.x(center), Offset.y(center), radius, paint)
    }

    fun drawCircle(color: Long, radius: Float, center: Long, stroke: StrokeStyle?) {
        style(color, stroke)
        canvas.drawCircle(Offset.x(center), Offset.y(center), radius, paint)
    }

    fun drawPath(path: AndroidPath, color: Long, stroke: StrokeStyle?) {
        style(color, stroke)
        canvas.drawPath(path.internalPath, paint)
    }

    private fun style(color: Long, stroke: StrokeStyle?) {
        paint.reset()
        paint.isAntiAlias = true
        paint.color = ColorConversions.toArgb(color)
        if (stroke != null) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke.width
            // Strokes always get round caps and joins here, whatever the style's cap, join and
            // miter say. Compose's Stroke uses the values it is given, Butt and Miter by default.
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
        }
    }

    companion object {
        @JvmStatic
        fun drawPathDefault(scope: DrawingScope, path: AndroidPath, color: Long, stroke: StrokeStyle?, defaults: Int) = scope.drawPath(path, color, stroke)

        @JvmStatic
        fun drawCircleDefault(scope: DrawingScope, color: Long, radius: Float, center: Long, stroke: StrokeStyle?, defaults: Int) =
            scope.drawCircle(color, radius, center, stroke)
    }
}

/** A path: the android Path, a reusable oval bound, lineTo and the fill type. */
class AndroidPath {
    @JvmField val internalPath = android.graphics.Path()
    @JvmField var rectF: android.graphics.RectF? = null

    fun lineTo(x: Float, y: Float) = internalPath.lineTo(x, y)

    /** 0 non-zero, 1 even-odd. */
    fun setFillType(fillType: Int) {
        internalPath.fillType = if (fillType == 1) android.graphics.Path.FillType.EVEN_ODD else android.graphics.Path.FillType.WINDING
    }
}

enum class PathDirection { Clockwise, CounterClockwise }

object AndroidPaths {
    @JvmStatic fun Path(): AndroidPath = AndroidPath()

    @JvmStatic fun toPlatformPathDirection(direction: PathDirection): android.graphics.Path.Direction =
        if (direction == PathDirection.Clockwise) android.graphics.Path.Direction.CW else android.graphics.Path.Direction.CCW
}
