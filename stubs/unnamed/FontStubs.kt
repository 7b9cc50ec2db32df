package unnamed

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log

/*
 * Stand-ins for the Compose font classes TaggedWrapper.createTypeface uses (font entry and its
 * variation settings, resource loading, the density, the settings string): just the members called.
 */

/** A screen density (Compose's Density): pixels per dp, and the font scale. */
interface ScreenDensity {
    fun density(): Float
    /**
     * toPx scales sp linearly by fontScale. Compose's Density made from a context can apply a
     * nonlinear font scale curve at large font scales.
     */
    fun fontScale(): Float

    /** A text size (sp, as packed by TextUnits) in px. */
    fun toPx(textUnit: Long): Float = TextUnits.value(textUnit) * fontScale() * density()
}

object Densities {
    @JvmStatic
    fun of(context: Context): ScreenDensity {
        val metrics = context.resources.displayMetrics
        val scale = context.resources.configuration.fontScale
        return object : ScreenDensity {
            override fun density() = metrics.density
            override fun fontScale() = scale
        }
    }
}

/** One font variation axis: a value, or a size in sp (scaled by the density's font scale). */
class VariationSetting(val axisName: String, val value: Float, val isSp: Boolean = false) {
    fun toVariationValue(density: ScreenDensity): Float = if (isSp) value * density.fontScale() else value
}

class VariationSettings(@JvmField val settings: List<VariationSetting>)

class FontEntry(@JvmField val resourceId: Int, @JvmField val variations: VariationSettings)

object FontResources {
    @JvmStatic
    fun load(context: Context, resourceId: Int): Typeface? = context.resources.getFont(resourceId)
}

object PaintCache {
    @JvmField
    val PAINT = ThreadLocal<Paint>()
}

/** Formats one setting as "'axis' value". */
class VariationFormatter(private val density: ScreenDensity) : ChangeCallback {
    override fun invoke(value: Any?): Any {
        val setting = value as VariationSetting
        return "'${setting.axisName}' ${setting.toVariationValue(density)}"
    }
}

object TextJoin {
    /** Joins the items' transforms; with bit 1 of defaults set the separator is ", ". */
    @JvmStatic
    fun join(items: Iterable<*>, separator: CharSequence?, transform: ChangeCallback, defaults: Int): String =
        items.joinToString(if (defaults and 1 != 0 || separator == null) ", " else separator) { transform.invoke(it).toString() }
}

object Problems {
    @JvmStatic
    fun reportUnsupported() {
        Log.w("Typeface", "Font weight adjustment is not supported with variation settings")
    }
}
