/*
 * Each composable here asks the composer for a view at its position and writes its arguments into
 * that view. The views are a TextView, Switch, Button, SeekBar, icon or spacer. Rows and columns
 * become a SpacedLinearLayout whose orientation, gravity and spacing come from the measure policy.
 * Padding and weight modifiers become view padding and LinearLayout params.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

/*
 * The Compose stand-in under the readable names SpamFilterLambda is written against (modifiers,
 * layout policies, node operations, text, icons, toggles, spacers, buttons): the same runtime.
 */

class PaddingElement(val dp: Float)

class WeightElement(val weight: Float)

/** The empty modifier (the Modifier companion). */
class ModifierBase private constructor() : UiModifier(emptyList()) {
    companion object {
        @JvmField val INSTANCE = ModifierBase()
    }
}

object Paddings {
    @JvmStatic fun all(modifier: UiModifier, dp: Int) = UiModifier(modifier.elements + PaddingElement(dp.toFloat()))
}

object WeightModifiers {
    @JvmStatic fun fill() = UiModifier(listOf(WeightElement(1f)))
}

object ModifierResolver {
    @JvmStatic fun resolve(composer: Composer, modifier: UiModifier): UiModifier = UiModifier(modifier.elements)
}

/** A vertical alignment lambda of Compose's Arrangement (the gravity it stands for). */
class PreconditionsKt(val gravity: Int)

/** Space between children, in dp. */
class SpacedLayout(val spaceDp: Int, val relative: Boolean, val alignment: PreconditionsKt)

object Arrangements {
    @JvmField val column = SpacedLayout(0, true, PreconditionsKt(0))
    @JvmField val row = SpacedLayout(0, true, PreconditionsKt(0))
}

object Aligns {
    @JvmField val start = 0x03
    @JvmField val top = 0x30
    @JvmField val centerVertical = 0x10
}

open class LayoutPolicy(val orientation: Int, val layout: SpacedLayout, val gravity: Int)

class ColumnPolicy(layout: SpacedLayout, gravity: Int) : LayoutPolicy(LinearLayout.VERTICAL, layout, gravity)

class RowPolicy(layout: SpacedLayout, gravity: Int) : LayoutPolicy(LinearLayout.HORIZONTAL, layout, gravity)

object ColumnPolicies {
    @JvmStatic fun create(layout: SpacedLayout, alignment: Int, composer: Composer, changed: Int) = ColumnPolicy(layout, alignment)
}

object RowPolicies {
    @JvmStatic fun create(layout: SpacedLayout, alignment: Int, composer: Composer, changed: Int) = RowPolicy(layout, alignment)
}


class UiNode {
    companion object {
        @JvmField val COMPANION = Companion
    }
}

/** Runs on a node's view. */
fun interface NodeCallback {
    fun apply(view: View)
}

object NodeOps {
    @JvmField val create = NodeFactory { SpacedLinearLayout(it) }
    @JvmField val setMeasurePolicy = NodeSetter { view, policy ->
        val layout = view as SpacedLinearLayout
        val p = policy as LayoutPolicy
        layout.orientation = p.orientation
        layout.gravity = p.gravity
        layout.spacing = (p.layout.spaceDp * view.resources.displayMetrics.density).toInt()
    }
    @JvmField val setLocals = NodeSetter { _, _ -> }
    @JvmField val setKeyHash = NodeSetter { _, _ -> }
    @JvmField val onAttach = NodeCallback { }
    @JvmField val setModifier = NodeSetter { view, modifier -> ReadableNodes.apply(view, modifier as UiModifier) }
}

object NodeUpdates {
    @JvmStatic fun set(setter: NodeSetter, composer: Composer, value: Any?) = setter.apply(composer.currentNode(), value)
    @JvmStatic fun apply(composer: Composer, callback: NodeCallback) = callback.apply(composer.currentNode())
}

class TypeFace(val typeface: android.graphics.Typeface)

object TypeFaces {
    @JvmField val standard = TypeFace(android.graphics.Typeface.DEFAULT)
}

object Weights {
    @JvmField val bold = 700
}

object TextSizes {
    @JvmStatic fun sp(size: Int): Long = size.toLong()
}

object Versions {
    @JvmStatic fun withAlpha(alpha: Float, color: Long): Long = ColorValue.withAlpha(ColorValue.alphaOf(color) * alpha, color)
}

object ChangedFlags {
    @JvmStatic fun update(flags: Int): Int = flags or 1
}

object ReadableNodes {
    private fun px(view: View, dp: Float) = (dp * view.resources.displayMetrics.density).toInt()

    fun apply(view: View, modifier: UiModifier) {
        val padding = modifier.elements.filterIsInstance<PaddingElement>().sumOf { px(view, it.dp) }
        view.setPadding(padding, padding, padding, padding)
        val weight = modifier.elements.filterIsInstance<WeightElement>().lastOrNull()?.weight ?: 0f
        val parent = view.parent
        ComposeNodes.setParams(view, when {
            parent is LinearLayout && weight > 0f && parent.orientation == LinearLayout.HORIZONTAL -> LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            parent is LinearLayout && weight > 0f -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight)
            parent is LinearLayout -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else -> FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }
}

/** A text: its colour (0 for the default), size in sp and weight. */
object Labels {
    /**
     * The modifier, letter spacing, line height, decoration, overflow, soft wrap and line limits
     * are ignored here. Compose's Text applies all of them.
     */
    @JvmStatic
    fun text(
        text: String, modifier: UiModifier?, color: Long, size: Long, weight: Int?, face: TypeFace?, letterSpacing: Long, decoration: Any?,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, onLayout: Any?, composer: Composer,
        changed: Int, changed1: Int, defaults: Int
    ) = composer.node(TextView::class.java, { TextView(it) }, { view ->
        ComposeNodes.setText(view, text)
        if (color != 0L && view.currentTextColor != ColorConversions.toArgb(color)) view.setTextColor(ColorConversions.toArgb(color))
        if (view.textSize != size * view.resources.displayMetrics.scaledDensity) view.textSize = size.toFloat()
        view.typeface = android.graphics.Typeface.create(face?.typeface ?: android.graphics.Typeface.DEFAULT, if ((weight ?: 400) >= 600) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }, null)
}

object IconVectors {
    @JvmStatic fun filter() = androidx.compose.ui.graphics.vector.ImageVector("Filter", androidx.compose.ui.graphics.vector.ImageVector.Shape.TRIANGLE_DOWN)
}

object IconViews {
    @JvmStatic
    fun draw(vector: androidx.compose.ui.graphics.vector.ImageVector, description: String?, modifier: UiModifier?, tint: Long, composer: Composer, changed: Int, defaults: Int) =
        composer.node(IconView::class.java, { IconView(it) }, { view ->
            view.vector = vector
            view.tint = ColorConversions.toArgb(tint)
            view.contentDescription = description
            val size = (24 * view.resources.displayMetrics.density).toInt()
            ComposeNodes.setParams(view, LinearLayout.LayoutParams(size, size))
            view.invalidate()
        }, null)
}

object Spacers {
    @JvmStatic
    fun space(composer: Composer, modifier: UiModifier) = composer.node(SpacerView::class.java, { SpacerView(it) }, { ReadableNodes.apply(it, modifier) }, null)
}

/** A switch: its state, and the callback its change calls with the new state. */
object Toggles {
    /**
     * The modifier, thumb content and colours are ignored here, unlike Compose's Switch, which
     * applies them.
     */
    @JvmStatic
    fun toggle(checked: Boolean, onChange: ChangeCallback?, modifier: UiModifier?, enabled: Boolean, thumb: Any?, colors: Any?, composer: Composer, changed: Int, defaults: Int) =
        composer.node(Switch::class.java, { Switch(it) }, { view ->
            view.setOnCheckedChangeListener(null)
            if (view.isChecked != checked) view.isChecked = checked
            // Bit 4 of defaults leaves enabled at its default, on.
            view.isEnabled = enabled || (defaults and 16) != 0
            view.setOnCheckedChangeListener { _, isChecked -> onChange?.invoke(isChecked) }
        }, null)
}

/** A text button: onClick, enabled, and its content. */
object Buttons {
    /**
     * The modifier, shape, colours and content padding are ignored here, and the content shows
     * only its label. Compose's TextButton applies them and composes any content.
     */
    @JvmStatic
    fun textButton(onClick: () -> Any?, modifier: UiModifier?, enabled: Boolean, shape: Any?, colors: Any?, padding: Any?, content: ButtonContent, composer: Composer, changed: Int, defaults: Int) =
        composer.node(Button::class.java, { Button(it) }, { view ->
            ComposeNodes.setText(view, content.label)
            view.isEnabled = enabled
            view.setOnClickListener { onClick.invoke() }
        }, null)
}

/** What a button shows. */
open class ButtonContent(val label: String)

/** A slider's range: min to max in steps. */
class StepRange(@JvmField val min: Int, @JvmField val max: Int, @JvmField val step: Int)

/** A slider over a step range, calling back with each new value. */
object Sliders {
    fun slider(composer: Composer, value: Int, range: StepRange, onChange: ChangeCallback) =
        composer.node(SeekBar::class.java, { SeekBar(it) }, { view ->
            view.setOnSeekBarChangeListener(null)
            if (view.max != (range.max - range.min) / range.step) view.max = (range.max - range.min) / range.step
            if (view.progress != (value - range.min) / range.step) view.progress = (value - range.min) / range.step
            view.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) onChange.invoke(range.min + progress * range.step)
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }, null)
}

/** A value source of the panel. */
interface StateSource

/** An observable value the panel reads. */
class StateValue(initial: Any?) : StateSource {
    private val cell = SnapshotMutableState(initial)

    fun getValue(): Any? = cell.value

    fun setValue(value: Any?) {
        cell.value = value
    }
}

/** A function of two arguments (Function2 by a readable name). */
interface SuspendFunction2 : Function2<Any?, Any?, Any?>

/** A callable reference. */
interface FunctionHandle
