// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

/** The stand-in camera always has the asked quality, so no fallback is ever taken. */
class FallbackStrategy private constructor() {
    companion object {
        @JvmStatic
        fun higherQualityOrLowerThan(quality: Quality) = FallbackStrategy()
    }
}
