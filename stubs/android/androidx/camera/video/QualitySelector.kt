// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

class QualitySelector private constructor(internal val quality: Quality) {
    companion object {
        @JvmStatic
        fun from(quality: Quality, fallbackStrategy: FallbackStrategy) = QualitySelector(quality)
    }
}
