package androidx.compose.ui.text.font

/** Stand-in for Compose's font families, as android typefaces. */
class FontFamily(val typeface: android.graphics.Typeface) {
    companion object {
        val Monospace = FontFamily(android.graphics.Typeface.MONOSPACE)
        val Default = FontFamily(android.graphics.Typeface.DEFAULT)
    }
}

/** A font weight, 100 to 900. */
class FontWeight(val weight: Int)
