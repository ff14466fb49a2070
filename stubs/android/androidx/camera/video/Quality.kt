// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

/** A recording size: SD is 720x480. */
class Quality private constructor(internal val width: Int, internal val height: Int) {
    companion object {
        @JvmField val SD = Quality(720, 480)
    }
}
