package androidx.compose.runtime

import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

/*
 * Stand-in for the Compose runtime under its own names, compiled without the Compose compiler:
 * composables are plain functions, remembered values and effects live in the current composer's
 * slots (see unnamed.Composer), and state is the stand-in's observable state.
 */

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface State<T> {
    val value: T
}

interface MutableState<T> : State<T> {
    override var value: T
}

private class StateHolder<T>(initial: T) : MutableState<T> {
    private val cell = unnamed.SnapshotMutableState(initial)

    @Suppress("UNCHECKED_CAST")
    override var value: T
        get() = cell.value as T
        set(v) {
            cell.value = v
        }
}

/**
 * There is no mutation-policy parameter here; Compose's mutableStateOf takes one and defaults to
 * structural equality.
 */
fun <T> mutableStateOf(value: T): MutableState<T> = StateHolder(value)

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
    this.value = value
}

private class Remembered(val keys: List<Any?>, val value: Any?)

/** The value made on first composition (or when a key changed), kept in the next slot. */
@Suppress("UNCHECKED_CAST")
fun <T> remember(vararg keys: Any?, calculation: () -> T): T {
    val composer = unnamed.currentComposer()
    val old = composer.rememberedValue() as? Remembered
    if (old != null && old.keys == keys.toList()) return old.value as T
    val value = calculation()
    composer.updateRememberedValue(Remembered(keys.toList(), value))
    return value
}

/** Runs block in the composition's scope; again when the key changes. */
fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) {
    // Only this one-key form exists here; Compose also has LaunchedEffect with two, three or any
    // number of keys.
    unnamed.currentComposer().effect(listOf(key1)) { scope, continuation ->
        unnamed.frameCall(continuation) { (scope as CoroutineScope).block() }
    }
}
