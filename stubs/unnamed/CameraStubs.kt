package unnamed

import androidx.camera.camera2.compat.quirk.TorchIsClosedAfterImageCapturingQuirk

/*
 * Stand-ins for the CameraX pieces TorchQuirkController uses (the device quirk registry, camera
 * handles, lazy values, the torch state): just the members called.
 */

/** The quirks that apply to this device, read from Build once. */
class QuirkRegistry private constructor(private val quirks: List<Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) } as T?

    companion object {
        private val instance by lazy {
            // Only this one quirk can ever be present here, while CameraX's device quirk list
            // holds every known quirk whose load() is true on this device.
            QuirkRegistry(listOfNotNull(if (TorchIsClosedAfterImageCapturingQuirk.load()) TorchIsClosedAfterImageCapturingQuirk() else null))
        }

        @JvmStatic
        fun instance(): QuirkRegistry = instance
    }
}

interface TorchController {
    fun onTorchChanged(lensFacing: Int)
}

class CameraContext(val cameraId: String)

class CameraHandle(val cameraId: String)

interface SettingsSource

/** A value computed by its initializer on first use, once. */
class LazyValue(initializer: () -> Any?) {
    private val lazy = lazy { initializer.invoke() }

    fun getValue(): Any? = lazy.value

    fun isInitialized(): Boolean = lazy.isInitialized()
}

/** Gives the camera id of a camera context. */
class CameraIdProvider(private val context: CameraContext, private val kind: Int) : Function0<Any?> {
    override fun invoke(): Any = context.cameraId
}

/** The torch's state for a camera: on or off. */
class TorchState(val cameraId: String) {
    @Volatile var enabled = false
}

/** Builds a controller's torch state. */
class TorchStateInitializer(private val kind: Int, private val controller: TorchQuirkController) : Function0<Any?> {
    override fun invoke(): Any = TorchState(controller.camera.cameraId)
}
