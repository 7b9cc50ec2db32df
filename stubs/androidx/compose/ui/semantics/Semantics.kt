package androidx.compose.ui.semantics

import androidx.compose.ui.Modifier
import androidx.compose.ui.ModifierElement

/** Stand-in for the semantics receiver: the description set in the block. */
class SemanticsScope {
    var description: String? = null
}

var SemanticsScope.contentDescription: String?
    get() = description
    set(value) {
        description = value
    }

/** The view's content description, from the block. */
fun Modifier.semantics(mergeDescendants: Boolean = false, properties: SemanticsScope.() -> Unit): Modifier =
    SemanticsScope().apply(properties).description?.let { then(ModifierElement.Description(it)) } ?: this
