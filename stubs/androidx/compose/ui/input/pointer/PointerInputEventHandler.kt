package androidx.compose.ui.input.pointer

import unnamed.PointerInputScope

/** Stand-in for Compose's pointer input handler: runs for as long as the pointer input lives. */
fun interface PointerInputEventHandler {
    suspend fun invoke(scope: PointerInputScope)
}
