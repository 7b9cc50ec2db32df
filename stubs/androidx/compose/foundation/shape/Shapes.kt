// Stand-in for Compose's shapes: a corner radius, or a circle.
package androidx.compose.foundation.shape

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

val CircleShape = Shape(null)

fun RoundedCornerShape(size: Dp) = Shape(size.value)
