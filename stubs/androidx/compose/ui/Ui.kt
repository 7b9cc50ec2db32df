package androidx.compose.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** Stand-in for Compose's Modifier: its elements in order. */
interface Modifier {
    val elements: List<Any>

    /**
     * Appends one element of any type, whereas Compose's then takes a whole Modifier; passing
     * Modifier itself here adds the companion as an element.
     */
    fun then(element: Any): Modifier = ModifierList(elements + element)

    companion object : Modifier {
        override val elements: List<Any> = emptyList()
    }
}

class ModifierList(override val elements: List<Any>) : Modifier

/** What the modifier functions add; the stand-in applies them to the node's view. */
sealed class ModifierElement {
    class Padding(val start: Float, val top: Float, val end: Float, val bottom: Float) : ModifierElement()
    class Size(val width: Float?, val height: Float?) : ModifierElement()
    object FillMaxWidth : ModifierElement()
    class Weight(val weight: Float) : ModifierElement()
    class Background(val color: Color?, val brush: Brush?, val shape: Shape?) : ModifierElement()
    class Alpha(val alpha: Float) : ModifierElement()
    class Clickable(val onClick: () -> Unit) : ModifierElement()
    class Description(val text: String) : ModifierElement()
    class Align(val alignment: Alignment) : ModifierElement()
}

/** Stand-in for Compose's alignments, as android Gravity values. */
class Alignment(val gravity: Int) {
    companion object {
        val TopStart = Alignment(0x30 or 0x03)
        val TopCenter = Alignment(0x30 or 0x01)
        val TopEnd = Alignment(0x30 or 0x05)
        val Center = Alignment(0x11)
        val BottomCenter = Alignment(0x50 or 0x01)
        val BottomStart = Alignment(0x50 or 0x03)
        val BottomEnd = Alignment(0x50 or 0x05)
        val CenterVertically = Alignment(0x10)
        val CenterHorizontally = Alignment(0x01)
        val Start = Alignment(0x03)
    }
}
