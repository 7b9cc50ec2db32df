/*
 * Keeps a feature's on/off choice and whether it was started in a single StateFlow value. toggle
 * and start each publish a copy with one field changed, so the other field is kept and collectors
 * see each change.
 */
package unnamed

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow

enum class ToggleState { ON, OFF }

data class ControllerState(val toggle: ToggleState, val started: Boolean = false)

/** A feature that is switched on or off, and started once it is wanted. */
class Controller(initial: ToggleState) {
    val state = MutableStateFlow(ControllerState(initial))
    var startedWith: Application? = null
        private set

    fun toggle(on: Boolean) {
        state.value = state.value.copy(toggle = if (on) ToggleState.ON else ToggleState.OFF)
    }

    fun start(application: Application) {
        startedWith = application
        state.value = state.value.copy(started = true)
    }
}
