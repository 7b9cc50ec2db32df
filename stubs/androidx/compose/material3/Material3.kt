package androidx.compose.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import unnamed.ComposeNodes

/*
 * Stand-in for the Material 3 components the screen uses, as android Views: Text as a TextView,
 * Icon as a plain shape, IconButton and Button as clickable boxes, Surface as a shaped box.
 */

class ColorScheme(
    val primary: Color, val onPrimary: Color, val surface: Color, val onSurface: Color,
    val onSurfaceVariant: Color, val outline: Color, val background: Color
)

object MaterialTheme {
    /**
     * These are fixed colours that no enclosing theme can change; in Material 3, colorScheme reads
     * the nearest MaterialTheme.
     */
    val colorScheme = ColorScheme(
        primary = Color(0xFF4FC3F7.toInt()), onPrimary = Color(0xFF00212F.toInt()),
        surface = Color(0xFF141B2D.toInt()), onSurface = Color(0xFFE6EAF2.toInt()),
        onSurfaceVariant = Color(0xFF9AA7BD.toInt()), outline = Color(0xFF3A4760.toInt()),
        background = Color(0xFF05070F.toInt())
    )
}

/**
 * A weight of 600 or more becomes bold and anything lighter becomes normal; Compose keeps each
 * weight.
 */
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    fontSize: TextUnit? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) = ComposeNodes.text(text, modifier, (color ?: MaterialTheme.colorScheme.onSurface).argb, fontSize?.value, (fontWeight?.weight ?: 400) >= 600, fontFamily?.typeface, maxLines, overflow == TextOverflow.Ellipsis)

fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.onSurface) =
    ComposeNodes.icon(imageVector, contentDescription, modifier, tint.argb)

fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: () -> Unit) =
    ComposeNodes.button(onClick, modifier, enabled, null, null, content)

class ButtonColors(val containerColor: Color, val contentColor: Color)

object ButtonDefaults {
    fun buttonColors(containerColor: Color, contentColor: Color) = ButtonColors(containerColor, contentColor)
}

/**
 * contentPadding and the colours' contentColor are ignored, so Text inside keeps onSurface rather
 * than the button's content colour as in Material 3.
 */
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape? = null,
    colors: ButtonColors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary),
    contentPadding: PaddingValues = PaddingValues(),
    content: () -> Unit
) = ComposeNodes.button(onClick, modifier, enabled, colors.containerColor.argb, shape, content)

/**
 * shadowElevation is ignored, so no shadow is drawn.
 */
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape,
    color: Color,
    shadowElevation: Dp = Dp(0f),
    border: BorderStroke? = null,
    content: () -> Unit
) = ComposeNodes.surface(modifier, shape, color.argb, border?.color?.argb, border?.width?.value ?: 0f, content)

fun HorizontalDivider(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.outline) =
    ComposeNodes.plain(modifier.fillMaxWidth().height(Dp(1f)).then(androidx.compose.ui.ModifierElement.Background(color, null, null)))
