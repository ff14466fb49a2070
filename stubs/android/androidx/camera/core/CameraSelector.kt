// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

class CameraSelector private constructor(internal val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
    }
}
