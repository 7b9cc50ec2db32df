package androidx.compose.ui.unit

/** Stand-in for Compose's Dp: density-independent pixels. */
data class Dp(val value: Float) {
    operator fun div(other: Float) = Dp(value / other)
    operator fun times(other: Float) = Dp(value * other)
}

/** Stand-in for Compose's TextUnit: a size in sp. */
data class TextUnit(val value: Float)

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)
val Double.dp: Dp get() = Dp(toFloat())
val Int.sp: TextUnit get() = TextUnit(toFloat())
val Float.sp: TextUnit get() = TextUnit(this)
