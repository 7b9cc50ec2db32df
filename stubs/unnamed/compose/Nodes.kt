/*
 * Each function asks the current composer for a view of one class, creating it once and running
 * its update block on every pass. That block maps the Compose arguments and modifiers onto view
 * properties and layout params.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.ModifierElement
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/*
 * The Compose stand-in's views for the androidx.compose names: layouts, text, icons (plain solid
 * shapes), buttons and surfaces, with modifiers applied as layout params, padding, background,
 * alpha, clicks and descriptions.
 */
object ComposeNodes {
    private fun px(context: Context, dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    fun linear(orientation: Int, modifier: Modifier, spacing: Dp?, gravity: Int, content: () -> Unit) =
        currentComposer().node(SpacedLinearLayout::class.java, { SpacedLinearLayout(it) }, { view ->
            view.orientation = orientation
            view.gravity = gravity
            view.spacing = spacing?.let { px(view.context, it.value).toInt() } ?: 0
            apply(view, modifier)
        }, content)

    fun <V : ViewGroup> group(type: Class<V>, create: (Context) -> V, modifier: Modifier, content: () -> Unit) =
        currentComposer().node(type, create, { apply(it, modifier) }, content)

    fun plain(modifier: Modifier) = currentComposer().node(SpacerView::class.java, { SpacerView(it) }, { apply(it, modifier) }, null)

    fun text(text: String, modifier: Modifier, color: Int?, sizeSp: Float?, bold: Boolean, typeface: android.graphics.Typeface?, maxLines: Int, ellipsize: Boolean) =
        currentComposer().node(TextView::class.java, { TextView(it) }, { view ->
            setText(view, text)
            color?.let { if (view.currentTextColor != it) view.setTextColor(it) }
            // Size, typeface, line limit and ellipsis are applied only the first time, marked by a
            // tag, so later changes to them are ignored. Compose's Text applies new values on
            // recomposition.
            if (view.getTag(R.id.tag_is_being_disposed + 1) == null) {
                view.setTag(R.id.tag_is_being_disposed + 1, true)
                sizeSp?.let { view.textSize = it }
                view.typeface = android.graphics.Typeface.create(typeface ?: android.graphics.Typeface.DEFAULT, if (bold) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                view.maxLines = maxLines
                if (ellipsize) view.ellipsize = android.text.TextUtils.TruncateAt.END
            }
            apply(view, modifier)
        }, null)

    fun icon(vector: ImageVector, description: String?, modifier: Modifier, tint: Int) =
        currentComposer().node(IconView::class.java, { IconView(it) }, { view ->
            view.vector = vector
            view.tint = tint
            view.contentDescription = description
            if (modifier.elements.none { it is ModifierElement.Size }) setParams(view, ViewGroup.LayoutParams(px(view.context, 24f).toInt(), px(view.context, 24f).toInt()))
            apply(view, modifier)
            view.invalidate()
        }, null)

    /** A clickable box around its content: IconButton, and Button with its container colour. */
    fun button(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, background: Int?, shape: Shape?, content: () -> Unit) =
        currentComposer().node(ButtonBox::class.java, { ButtonBox(it) }, { view ->
            view.isEnabled = enabled
            view.isClickable = true
            view.setOnClickListener { if (view.isEnabled) onClick() }
            view.minimumWidth = px(view.context, 40f).toInt()
            view.minimumHeight = px(view.context, 40f).toInt()
            apply(view, modifier)
            if (background != null && view.getTag(R.id.tag_is_being_disposed + 1) != enabled) {
                view.setTag(R.id.tag_is_being_disposed + 1, enabled)
                view.background = drawable(view.context, if (enabled) background else (background and 0x00FFFFFF) or 0x61000000, shape)
            }
        }, content)

    fun surface(modifier: Modifier, shape: Shape, color: Int, border: Int?, borderWidth: Float, content: () -> Unit) =
        currentComposer().node(SurfaceBox::class.java, { SurfaceBox(it) }, { view ->
            apply(view, modifier)
            // Background, border and a 10 dp elevation are set only once, so later colour, shape
            // or border changes are ignored. Compose's Surface redraws with the new values and
            // casts no shadow by default.
            if (view.background == null) {
                view.background = drawable(view.context, color, shape).apply { if (border != null) setStroke(px(view.context, borderWidth).toInt(), border) }
                view.elevation = px(view.context, 10f)
            }
        }, content)

    fun drawable(context: Context, color: Int, shape: Shape?): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        if (shape != null) {
            if (shape.cornerDp == null) cornerRadius = 10_000f else cornerRadius = px(context, shape.cornerDp)
        }
    }

    /** Applies a modifier to a node's view. */
    fun apply(view: View, modifier: Modifier) {
        val context = view.context
        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        var weight = 0f
        var gravity = -1
        (view.layoutParams)?.let { if (it.width > 0) width = it.width; if (it.height > 0) height = it.height }
        // A Column fills the width it is given (as its fillMaxWidth children make it in Compose),
        // unless it is aligned in a box.
        if (view is LinearLayout && view.orientation == LinearLayout.VERTICAL && modifier.elements.none { it is ModifierElement.Align || it is ModifierElement.Size }) {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // A plain Box fills its parent, as its filling children make it in Compose.
        if (view.javaClass == FrameLayout::class.java && modifier.elements.none { it is ModifierElement.Align || it is ModifierElement.Size }) {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // A later Padding replaces an earlier one, while Compose adds chained paddings together.
        // Because padding goes on the view, a background here covers the padded area whatever the
        // modifier order.
        var padding = intArrayOf(0, 0, 0, 0)
        var clickable: (() -> Unit)? = null
        for (element in modifier.elements) {
            when (element) {
                is ModifierElement.Size -> {
                    // A later Size overrides an earlier one here, whereas in Compose the first
                    // size modifier in the chain wins.
                    element.width?.let { width = px(context, it).toInt() }
                    element.height?.let { height = px(context, it).toInt() }
                }
                ModifierElement.FillMaxWidth -> width = ViewGroup.LayoutParams.MATCH_PARENT
                is ModifierElement.Weight -> weight = element.weight
                is ModifierElement.Padding -> padding = intArrayOf(px(context, element.start).toInt(), px(context, element.top).toInt(), px(context, element.end).toInt(), px(context, element.bottom).toInt())
                is ModifierElement.Background -> {
                    val key = listOf(element.color, element.brush?.colors, element.shape?.cornerDp)
                    if (view.getTag(R.id.tag_is_being_disposed + 1) != key) {
                        view.setTag(R.id.tag_is_being_disposed + 1, key)
                        view.background = when {
                            element.brush != null -> GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, element.brush.colors.map { it.argb }.toIntArray())
                            else -> drawable(context, element.color!!.argb, element.shape)
                        }
                    }
                }
                is ModifierElement.Alpha -> view.alpha = element.alpha
                is ModifierElement.Clickable -> clickable = element.onClick
                is ModifierElement.Description -> view.contentDescription = element.text
                is ModifierElement.Align -> gravity = element.alignment.gravity
            }
        }
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
        // A click listener is set while the modifier has Clickable but is never removed when
        // Clickable goes away, unlike Compose, which drops the click handling.
        clickable?.let { onClick -> view.setOnClickListener { onClick() } }
        setParams(view, when (view.parent) {
            is LinearLayout -> LinearLayout.LayoutParams(if (weight > 0f && (view.parent as LinearLayout).orientation == LinearLayout.HORIZONTAL) 0 else width, if (weight > 0f && (view.parent as LinearLayout).orientation == LinearLayout.VERTICAL) 0 else height, weight)
            is FrameLayout -> FrameLayout.LayoutParams(width, height, gravity)
            else -> ViewGroup.LayoutParams(width, height)
        })
    }

    /** Sets the layout params only when they differ, so a recomposition does not relayout. */
    fun setParams(view: View, params: ViewGroup.LayoutParams) {
        val old = view.layoutParams
        val same = old != null && old.javaClass == params.javaClass && old.width == params.width && old.height == params.height &&
            (old !is LinearLayout.LayoutParams || old.weight == (params as LinearLayout.LayoutParams).weight) &&
            (old !is FrameLayout.LayoutParams || old.gravity == (params as FrameLayout.LayoutParams).gravity)
        if (!same) view.layoutParams = params
    }

    /** Sets the text only when it differs. */
    fun setText(view: TextView, text: CharSequence) {
        if (view.text.toString() != text.toString()) view.text = text
    }
}

/** A LinearLayout with space between its children. */
class SpacedLinearLayout(context: Context) : LinearLayout(context) {
    var spacing = 0
        set(value) {
            field = value
            showDividers = if (value > 0) SHOW_DIVIDER_MIDDLE else SHOW_DIVIDER_NONE
            dividerDrawable = GradientDrawable().apply { setSize(value, value) }
        }

    // A Row with a weighted child takes all the width it is allowed, the rest going to that child.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val weighted = orientation == HORIZONTAL && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST &&
            (0 until childCount).any { ((getChildAt(it).layoutParams as? LayoutParams)?.weight ?: 0f) > 0f }
        super.onMeasure(if (weighted) MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY) else widthMeasureSpec, heightMeasureSpec)
    }
}

class ButtonBox(context: Context) : FrameLayout(context)

/** A spacer (or a plain coloured strip): only as big as it is told to be. */
class SpacerView(context: Context) : View(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        fun size(spec: Int) = if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(spec) else 0
        setMeasuredDimension(size(widthMeasureSpec), size(heightMeasureSpec))
    }
}

class SurfaceBox(context: Context) : FrameLayout(context)

/** An icon: its vector's plain solid shape in the tint. */
class IconView(context: Context) : View(context) {
    var vector: ImageVector? = null
    var tint: Int = 0xFF000000.toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val shape = vector?.shape ?: return
        paint.color = tint
        paint.style = Paint.Style.FILL
        val w = width.toFloat()
        val h = height.toFloat()
        val r = minOf(w, h) / 2f * 0.8f
        val cx = w / 2f
        val cy = h / 2f
        val path = Path()
        when (shape) {
            ImageVector.Shape.CIRCLE -> canvas.drawCircle(cx, cy, r, paint)
            ImageVector.Shape.SQUARE -> canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint)
            ImageVector.Shape.RING -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = r / 3f
                canvas.drawCircle(cx, cy, r * 0.8f, paint)
            }
            ImageVector.Shape.TRIANGLE_UP, ImageVector.Shape.TRIANGLE_DOWN -> {
                val s = if (shape == ImageVector.Shape.TRIANGLE_UP) -1 else 1
                path.moveTo(cx - r, cy - s * r / 2)
                path.lineTo(cx + r, cy - s * r / 2)
                path.lineTo(cx, cy + s * r / 2)
                path.close()
                canvas.drawPath(path, paint)
            }
            ImageVector.Shape.DIAMOND -> {
                path.moveTo(cx, cy - r)
                path.lineTo(cx + r, cy)
                path.lineTo(cx, cy + r)
                path.lineTo(cx - r, cy)
                path.close()
                canvas.drawPath(path, paint)
            }
            ImageVector.Shape.CROSS -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = r / 3f
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint)
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint)
            }
        }
    }
}
