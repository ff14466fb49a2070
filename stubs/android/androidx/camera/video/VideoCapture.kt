// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

import androidx.camera.core.UseCase

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    class Builder<T>(private val output: T) {
        fun setMirrorMode(mirrorMode: Int) = this
        fun build() = VideoCapture(output)
    }
}
