// Stand-in for Compose's draw modifiers.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.ModifierElement
import androidx.compose.ui.graphics.Shape

fun Modifier.alpha(alpha: Float): Modifier = then(ModifierElement.Alpha(alpha))

/** Clipping is left to the background's shape here. */
fun Modifier.clip(shape: Shape): Modifier = this
