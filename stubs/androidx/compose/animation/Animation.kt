package androidx.compose.animation

import android.widget.FrameLayout
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.Modifier
import unnamed.ComposeNodes

/*
 * Stand-in for Compose's AnimatedVisibility and its transitions: the content shows while
 * visible and leaves when not (the transitions are kept as given).
 */

class EnterTransition(val parts: List<String>) {
    operator fun plus(other: EnterTransition) = EnterTransition(parts + other.parts)
}

class ExitTransition(val parts: List<String>) {
    operator fun plus(other: ExitTransition) = ExitTransition(parts + other.parts)
}

fun fadeIn(animationSpec: TweenSpec) = EnterTransition(listOf("fadeIn"))
fun fadeOut(animationSpec: TweenSpec) = ExitTransition(listOf("fadeOut"))
fun slideInVertically(animationSpec: TweenSpec, initialOffsetY: (Int) -> Int) = EnterTransition(listOf("slideIn"))
fun slideOutVertically(animationSpec: TweenSpec, targetOffsetY: (Int) -> Int) = ExitTransition(listOf("slideOut"))

/**
 * Enter and exit are ignored, so content appears and vanishes at once, unlike Compose, which
 * animates both.
 */
fun AnimatedVisibility(visible: Boolean, enter: EnterTransition, exit: ExitTransition, content: () -> Unit) =
    ComposeNodes.group(FrameLayout::class.java, { FrameLayout(it) }, Modifier) { if (visible) content() }
