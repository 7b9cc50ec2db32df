/*
 * Builds the globe screen's drawing and lifetime pieces. The draw blocks read the shared Sampler
 * on every frame, so changing its centre or zoom is enough to move what is drawn. LaunchedBlock
 * and ViewLaunchedBlock lend that sampler the screen's coroutine scope and keep its size in step
 * with the view until cancelled. PointSeries loads shapes and cities from text resources, and
 * EdgeInside with EdgeIntersect supply one clip edge's test and crossing point.
 */
package unnamed

import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.coroutines.Continuation
import kotlinx.coroutines.awaitCancellation

/** A star of the background: x and y as fractions of the view, size in dp, alpha. */
class Bubble(@JvmField val x: Float, @JvmField val y: Float, @JvmField val size: Float, @JvmField val alpha: Float)

/** A point projected to the disk: x and y in radii, and whether it is on the near side. */
class ProjectedPoint(@JvmField val x: Float, @JvmField val y: Float, @JvmField val visible: Boolean)

/** A line or shape on the globe: its points as (lat, lon). */
class PointSeries(val name: String, val latitudes: DoubleArray, val longitudes: DoubleArray) {
    /**
     * read builds both arrays from the same pairs, so they have equal length.
     */
    @JvmField val pointCount: Int? = latitudes.size

    /**
     * Both readers treat a missing resource as empty input and return an empty list; a malformed
     * line throws instead.
     */
    companion object {
        /** Reads "name: lat,lon lat,lon ..." lines; # starts a comment. */
        fun read(resource: String): List<PointSeries> =
            (PointSeries::class.java.getResourceAsStream(resource) ?: "".byteInputStream()).bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                    val (name, points) = line.split(":", limit = 2)
                    // Points split on any whitespace, then at the comma; e.g. "A: 10,20 11,21"
                    // gives latitudes [10, 11] and longitudes [20, 21].
                    val pairs = points.trim().split(Regex("\\s+")).map { it.split(",") }
                    PointSeries(name.trim(), pairs.map { it[0].toDouble() }.toDoubleArray(), pairs.map { it[1].toDouble() }.toDoubleArray())
                }.toList()
            }

        /** Reads "name,lat,lon,rank,capital,megacity" lines. */
        fun readCities(resource: String): List<City> =
            (PointSeries::class.java.getResourceAsStream(resource) ?: "".byteInputStream()).bufferedReader().useLines { lines ->
                lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                    val f = line.split(",").map { it.trim() }
                    // Fields are trimmed. capital and megacity are true only for the word true in
                    // any letter case, and a line with fewer than six fields throws.
                    City(f[0], f[1].toFloat(), f[2].toFloat(), f[3].toInt(), f[4].toBoolean(), f[5].toBoolean())
                }.toList()
            }
    }
}

/** The globe's colours, packed as ColorValue packs them. */
class Marker(
    @JvmField val space: Long = ColorValue.pack(0xFF05070F.toInt()),
    @JvmField val star: Long = ColorValue.pack(0xFFE8ECFF.toInt()),
    @JvmField val ocean: Long = ColorValue.pack(0xFF0E2A47.toInt()),
    @JvmField val land: Long = ColorValue.pack(0xFF2F6B4F.toInt()),
    @JvmField val lines: Long = ColorValue.pack(0x668FB3D9.toInt()),
    @JvmField val rim: Long = ColorValue.pack(0xFF4F8CC9.toInt()),
    @JvmField val city: Long = ColorValue.pack(0xFFFFD27A.toInt()),
    @JvmField val label: Long = ColorValue.pack(0xFFF2F2F2.toInt()),
    @JvmField val labelOutline: Long = ColorValue.pack(0xCC000000.toInt()),
    @JvmField val crosshair: Long = ColorValue.pack(0xFFFF5A5A.toInt())
)

/** The star field over the space colour. */
class StarFieldDraw(private val stars: List<Bubble>, private val colors: Marker, private val density: ScreenDensity, private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        val scope = value as DrawingScope
        val w = Offset.x(scope.size())
        val h = Offset.y(scope.size())
        // Fills the whole canvas first, so this layer covers anything drawn before it.
        scope.canvas.drawColor(ColorConversions.toArgb(colors.space))
        val d = density.density()
        for (star in stars) {
            // Positions scale with the current size, so stars keep their places on resize. size is
            // a diameter in dp, so 2 at density 3 gives a 3 px radius.
            scope.drawCircle(ColorValue.withAlpha(star.alpha, colors.star), star.size * d / 2f, Offset.pack(star.x * w, star.y * h), null)
        }
        return kotlin.Unit
    }
}

/** The globe layer: hidden until the globe has a size. */
class LayerBlock(private val kind: Int, private val sampler: Sampler) : Function1<Any?, Any?> {
    /**
     * Transparent until setSize has given the sampler a size, so nothing shows before the first
     * layout.
     */
    override fun invoke(value: Any?): Any? {
        (value as GraphicsLayerScope).alpha = if (sampler.size.value > 0f) 1f else 0f
        return kotlin.Unit
    }
}

/** The globe: ocean, land, reference lines, rim and the cities with their names. */
class GlobeDraw(
    private val sampler: Sampler,
    private val colors: Marker,
    private val land: List<PointSeries>,
    private val landBuffer: FloatArray,
    private val lines: List<PointSeries>,
    private val lineBuffer: FloatArray,
    private val cities: List<City>,
    private val labelPaint: Paint,
    private val outlinePaint: Paint,
    private val regular: Typeface?,
    private val smallLabelSize: Float,
    private val density: ScreenDensity,
    private val bold: Typeface?,
    private val labelSize: Float,
    private val quality: SnapshotMutableState
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        val scope = value as DrawingScope
        val w = Offset.x(scope.size())
        val h = Offset.y(scope.size())
        val radius = sampler.radius()
        // Nothing is drawn until the view is sized and zoom is positive.
        if (radius <= 0f) return kotlin.Unit
        val cx = w / 2f
        val cy = h / 2f
        val lat0 = sampler.latitude.value
        val lon0 = sampler.longitude.value
        // A missing quality draws at full detail.
        val detail = quality.value as RenderQuality? ?: RenderQuality.FULL
        // The clip is the whole view; shapes and lines are cut to it.
        val clip = Rect(0f, 0f, w, h)
        val d = density.density()
        scope.drawCircle(colors.ocean, radius, Offset.pack(cx, cy), null)
        // Land is filled at every quality; only the reference lines depend on it.
        for (shape in land) {
            CompassRenderer.fillClippedShape(scope, project(shape, lon0, lat0), cx, cy, radius, colors.land, clip, false, null)
        }
        // FAST skips the reference lines to save per-frame work.
        if (detail != RenderQuality.FAST) {
            for (line in lines) {
                val segments = CompassRenderer.splitVisibleSegments(project(line, lon0, lat0), false)
                CompassRenderer.drawClippedLines(scope, segments, cx, cy, radius, colors.lines, d, clip)
            }
        }
        scope.drawCircle(colors.rim, radius, Offset.pack(cx, cy), StrokeStyle(1.5f * d, 0f, 0, 0, 30))
        // Cities use the rotation cells while shapes use latitude and longitude directly, so they
        // line up only once invalidate has run.
        val projection = SphereProjection(sampler.rotationX.value, sampler.rotationY.value)
        // One output buffer is reused for every city's x, y and depth.
        val out = FloatArray(3)
        // Larger cities first; FAST shows only the largest, BALANCED one rank more.
        val maxRank = when (detail) {
            // E.g. zoom 4 labels ranks up to 4, and zoom 1 up to 2.
            RenderQuality.FULL -> 2 + (sampler.zoom.value / 2f).toInt()
            RenderQuality.BALANCED -> 2
            RenderQuality.FAST -> 1
        }
        // Sorting copies the list each frame; lower ranks are drawn first, so later names paint
        // over them.
        for (city in cities.sortedBy { it.rank }) {
            projection.project(city.projectionTerms, 0, out, 0)
            // A depth under 0.05 means the far side or the very edge, so the city is skipped.
            if (out[2] < 0.05f) continue
            val x = cx + out[0] * radius
            val y = cy + out[1] * radius
            // Off-screen cities are skipped before anything is drawn.
            if (x < 0 || y < 0 || x > w || y > h) continue
            scope.drawCircle(colors.city, (if (city.megacity) 2.6f else 1.8f) * d, Offset.pack(x, y), null)
            // Every visible city gets a dot; only those up to maxRank also get a name.
            if (city.rank > maxRank) continue
            // Capitals use bold, falling back to regular when no bold face was given.
            val typeface = if (city.capital) bold ?: regular else regular
            // The outline paint draws first so the label paint's text lands on top. The shared
            // paints are set again for each city.
            for (paint in listOf(outlinePaint, labelPaint)) {
                paint.typeface = typeface
                // Ranks of 1 or less use the larger size.
                paint.textSize = if (city.rank <= 1) labelSize else smallLabelSize
                paint.color = ColorConversions.toArgb(if (paint === outlinePaint) colors.labelOutline else colors.label)
                if (paint === outlinePaint) paint.strokeWidth = 2.5f * d
                // Names sit 5 dp above the dot.
                scope.canvas.drawText(city.name, x, y - 5f * d, paint)
            }
        }
        return kotlin.Unit
    }

    /** Lists the series' points as projected. */
    private fun project(series: PointSeries, lon0: Double, lat0: Double): ArrayList<ProjectedPoint> {
        val projected = ArrayList<ProjectedPoint>(series.latitudes.size)
        for (i in series.latitudes.indices) CompassRenderer.addProjectedPoint(lon0, lat0, projected, series.latitudes[i], series.longitudes[i])
        return projected
    }
}

/** The crosshair at the centre, pulsing with alpha. */
class CrosshairDraw(private val sampler: Sampler, private val colors: Marker, private val density: ScreenDensity, private val alpha: InfiniteFloatState, private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        val scope = value as DrawingScope
        val cx = Offset.x(scope.size()) / 2f
        val cy = Offset.y(scope.size()) / 2f
        val d = density.density()
        // Read on each draw, so the ring and arms follow the pulsing state.
        val color = ColorValue.withAlpha((alpha.value as Number).toFloat(), colors.crosshair)
        val stroke = StrokeStyle(1.5f * d, 0f, 0, 0, 30)
        scope.drawCircle(color, 7f * d, Offset.pack(cx, cy), stroke)
        val arm = AndroidPath()
        // Each arm runs from 10 dp to 16 dp out, leaving a gap beyond the 7 dp ring.
        for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
            arm.internalPath.moveTo(cx + dx * 10f * d, cy + dy * 10f * d)
            arm.lineTo(cx + dx * 16f * d, cy + dy * 16f * d)
        }
        scope.drawPath(arm, color, stroke)
        return kotlin.Unit
    }
}

/** The globe's launched block: gives the sampler its coroutine scope while the screen lives. */
class LaunchedBlock(private val sampler: Sampler, private val completion: Continuation<Any?>?, private val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = frameCall(continuation) {
        // animateTo animates only while this scope is set. Once the block is cancelled, finally
        // clears it and flights jump instead.
        sampler.scope = receiver as kotlinx.coroutines.CoroutineScope
        try {
            awaitCancellation()
        } finally {
            sampler.scope = null
        }
    }
}

/** Keeps the sampler's size that of the view. */
class ViewLaunchedBlock(private val sampler: Sampler, private val view: View, private val completion: Continuation<Any?>?, private val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(receiver: Any?, continuation: Any?): Any? = frameCall(continuation) {
        val listener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> sampler.setSize(v.width, v.height) }
        view.addOnLayoutChangeListener(listener)
        // A view already laid out reports no change, so its size is applied now; width 0 means no
        // layout has happened yet.
        if (view.width > 0) sampler.setSize(view.width, view.height)
        try {
            awaitCancellation()
        } finally {
            // Removing the listener on cancellation stops the view calling into the sampler after
            // the block ends.
            view.removeOnLayoutChangeListener(listener)
        }
    }
}

/** Composes CompassCanvas again with the same arguments. */
class CompassRestart(
    private val sampler: Sampler, private val colors: Marker, private val land: List<*>, private val lines: List<*>,
    private val cities: List<*>, private val regular: Typeface?, private val bold: Typeface?, private val modifier: UiModifier,
    private val channels: List<*>, private val palette: BubblePalette?, private val onBubbleTap: ((Any?) -> Any?)?, private val onTap: (() -> Any?)?,
    private val changed: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, force: Any?): Any? {
        CompassRenderer.CompassCanvas(sampler, colors, land, lines, cities, regular, bold, modifier, channels, palette, onBubbleTap, onTap, composer as Composer, changed or 1)
        return kotlin.Unit
    }
}

/** Whether a point is inside one edge of the clip: 0 left, 1 right, 2 top, 3 bottom. */
class EdgeInside(private val clip: Rect, private val edge: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        val p = value as Pair<*, *>
        val x = (p.first as Number).toFloat()
        val y = (p.second as Number).toFloat()
        return when (edge) {
            // Points exactly on the edge count as inside.
            0 -> x >= clip.left
            1 -> x <= clip.right
            2 -> y >= clip.top
            else -> y <= clip.bottom
        }
    }
}

/** Where the segment from one point to another crosses that edge. */
class EdgeIntersect(private val clip: Rect, private val edge: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?): Any? {
        val x0 = ((first as Pair<*, *>).first as Number).toFloat()
        val y0 = (first.second as Number).toFloat()
        val x1 = ((second as Pair<*, *>).first as Number).toFloat()
        val y1 = (second.second as Number).toFloat()
        // Edges 0 and 1 fix x and interpolate y, and 2 and 3 do the reverse. E.g. left edge 0 and
        // a segment from (-10, 0) to (10, 20) give t = 0.5 and the point (0, 10).
        return if (edge < 2) {
            val x = if (edge == 0) clip.left else clip.right
            // A segment parallel to the edge gets t = 0, returning the first point's coordinate
            // instead of dividing by zero.
            val t = if (x1 == x0) 0f else (x - x0) / (x1 - x0)
            Pair(x, y0 + (y1 - y0) * t)
        } else {
            val y = if (edge == 2) clip.top else clip.bottom
            val t = if (y1 == y0) 0f else (y - y0) / (y1 - y0)
            Pair(x0 + (x1 - x0) * t, y)
        }
    }
}
