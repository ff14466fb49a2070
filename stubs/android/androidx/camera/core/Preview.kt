// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Where the preview goes (PreviewView.surfaceProvider); the stand-in camera only tells it whether frames flow. */
    fun interface SurfaceProvider {
        fun onStreaming(streaming: Boolean)
    }

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}
