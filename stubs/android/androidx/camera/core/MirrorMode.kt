// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

object MirrorMode {
    const val MIRROR_MODE_ON_FRONT_ONLY = 2
}
