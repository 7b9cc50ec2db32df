/*
 * Fixed Compose values, except the easing, which is a quadratic ease-out rather than
 * FastOutSlowInEasing's cubic Bézier.
 */
package unnamed

import androidx.compose.animation.core.Easing
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

/* Stand-ins for the Compose values the screen names by short names: font weights, icons, easing. */

object tn1 {
    /** Medium. */
    @JvmField val f = FontWeight(500)
    /** SemiBold. */
    @JvmField val g = FontWeight(600)
}

/** People. */
object gg6 {
    @JvmStatic fun d() = ImageVector("People", ImageVector.Shape.CIRCLE)
}

/** Chat. */
object uh6 {
    @JvmStatic fun a() = ImageVector("Chat", ImageVector.Shape.SQUARE)
}

/** Open (a chevron). */
object he6 {
    @JvmStatic fun a() = ImageVector("Open", ImageVector.Shape.RING)
}

object fc1 {
    /** Fast out, slow in. */
    @JvmField val a = Easing { t -> 1f - (1f - t) * (1f - t) }
}
