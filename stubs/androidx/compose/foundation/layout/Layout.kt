package androidx.compose.foundation.layout

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ModifierElement
import androidx.compose.ui.unit.Dp
import unnamed.ComposeNodes

/*
 * Stand-in for Compose's foundation layouts as android Views: Row and Column as LinearLayouts,
 * Box as a FrameLayout, Spacer as a View; modifiers become layout params, padding and background.
 */

class Arrangement private constructor(val spacing: Dp?) {
    companion object {
        fun spacedBy(space: Dp) = Arrangement(space)
        val Start = Arrangement(null)
        val Top = Arrangement(null)
    }
}

class PaddingValues(val horizontal: Dp = Dp(0f), val vertical: Dp = Dp(0f))

interface RowScope {
    /**
     * There is no fill flag here; Compose's weight takes one, which defaults to true.
     */
    fun Modifier.weight(weight: Float): Modifier = then(ModifierElement.Weight(weight))
}

interface ColumnScope {
    fun Modifier.weight(weight: Float): Modifier = then(ModifierElement.Weight(weight))
}

interface BoxScope {
    fun Modifier.align(alignment: Alignment): Modifier = then(ModifierElement.Align(alignment))
}

private object Scopes : RowScope, ColumnScope, BoxScope {
    override fun Modifier.weight(weight: Float): Modifier = then(ModifierElement.Weight(weight))
}

fun Modifier.fillMaxWidth(): Modifier = then(ModifierElement.FillMaxWidth)
fun Modifier.size(size: Dp): Modifier = then(ModifierElement.Size(size.value, size.value))
fun Modifier.width(width: Dp): Modifier = then(ModifierElement.Size(width.value, null))
fun Modifier.height(height: Dp): Modifier = then(ModifierElement.Size(null, height.value))
fun Modifier.padding(all: Dp): Modifier = then(ModifierElement.Padding(all.value, all.value, all.value, all.value))
fun Modifier.padding(horizontal: Dp = Dp(0f), vertical: Dp = Dp(0f)): Modifier =
    then(ModifierElement.Padding(horizontal.value, vertical.value, horizontal.value, vertical.value))
fun Modifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)): Modifier =
    then(ModifierElement.Padding(start.value, top.value, end.value, bottom.value))

fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement = Arrangement.Start,
    verticalAlignment: Alignment = Alignment.TopStart,
    content: RowScope.() -> Unit
) = ComposeNodes.linear(LinearLayout.HORIZONTAL, modifier, horizontalArrangement.spacing, verticalAlignment.gravity) { Scopes.content() }

fun Column(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement = Arrangement.Top,
    horizontalAlignment: Alignment = Alignment.Start,
    content: ColumnScope.() -> Unit
) = ComposeNodes.linear(LinearLayout.VERTICAL, modifier, verticalArrangement.spacing, horizontalAlignment.gravity) { Scopes.content() }

/**
 * Box takes no contentAlignment here, so children are placed only by their own align modifier;
 * Compose's Box also takes a contentAlignment.
 */
fun Box(modifier: Modifier = Modifier, content: BoxScope.() -> Unit = {}) =
    ComposeNodes.group(FrameLayout::class.java, { FrameLayout(it) }, modifier) { Scopes.content() }

fun Spacer(modifier: Modifier) = ComposeNodes.plain(modifier)
