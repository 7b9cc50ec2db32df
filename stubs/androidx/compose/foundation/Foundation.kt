// Stand-in for Compose's foundation borders, backgrounds and clicks.
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.ModifierElement
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

class BorderStroke(val width: Dp, val color: Color)

fun Modifier.background(color: Color, shape: Shape? = null): Modifier = then(ModifierElement.Background(color, null, shape))

fun Modifier.background(brush: Brush): Modifier = then(ModifierElement.Background(null, brush, null))

/**
 * Keeps only the handler; Compose also adds a ripple and a click role.
 */
fun Modifier.clickable(onClick: () -> Unit): Modifier = then(ModifierElement.Clickable(onClick))
