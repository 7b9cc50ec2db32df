package androidx.compose.animation.core

import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/* Stand-in for Compose's animation specs and infinite transitions, over unnamed.InfiniteFloatState. */

enum class RepeatMode { Restart, Reverse }

fun interface Easing {
    fun transform(fraction: Float): Float
}

class TweenSpec(val durationMillis: Int, val easing: Easing?)

fun tween(durationMillis: Int, easing: Easing? = null) = TweenSpec(durationMillis, easing)

class InfiniteRepeatableSpec(val animation: TweenSpec, val repeatMode: RepeatMode)

fun infiniteRepeatable(animation: TweenSpec, repeatMode: RepeatMode = RepeatMode.Restart) = InfiniteRepeatableSpec(animation, repeatMode)

class InfiniteTransition(val label: String)

fun rememberInfiniteTransition(label: String): InfiniteTransition = remember { InfiniteTransition(label) }

fun InfiniteTransition.animateFloat(initialValue: Float, targetValue: Float, animationSpec: InfiniteRepeatableSpec, label: String): State<Float> {
    val value = remember {
        // The tween's easing is dropped, and later changes to initialValue or targetValue are
        // ignored; Compose applies both.
        unnamed.InfiniteFloatState(initialValue, targetValue, unnamed.RepeatSpec(animationSpec.animation.durationMillis, if (animationSpec.repeatMode == RepeatMode.Reverse) unnamed.RepeatMode.Reverse else unnamed.RepeatMode.Restart))
    }
    return object : State<Float> {
        override val value: Float get() = (value.value as Number).toFloat()
    }
}
