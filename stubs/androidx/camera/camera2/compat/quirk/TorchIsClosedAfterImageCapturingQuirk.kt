package androidx.camera.camera2.compat.quirk

import android.os.Build

/**
 * Stand-in for CameraX's quirk: on the devices it names, the torch goes off after an image
 * capture. The device list here is the one model this stand-in knows of.
 */
class TorchIsClosedAfterImageCapturingQuirk {
    companion object {
        /**
         * Unlike CameraX's quirk, this class implements no Quirk interface.
         */
        @JvmStatic
        fun load(): Boolean = Build.MODEL.equals("torch-closing-test-device", ignoreCase = true)
    }
}
