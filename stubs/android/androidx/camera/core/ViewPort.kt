// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

import android.util.Rational

/** The field of view that bound use cases share: the stand-in recorder crops its frame to [aspectRatio]. */
class ViewPort private constructor(internal val aspectRatio: Rational) {
    class Builder(private val aspectRatio: Rational, rotation: Int) {
        fun setScaleType(scaleType: Int) = this
        fun build() = ViewPort(aspectRatio)
    }

    companion object {
        const val FILL_CENTER = 1
    }
}
