// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

import android.content.Context
import android.util.Rational

/** Records the quality's frame, cropped to the bound ViewPort's aspect ratio (1:1 gives 480x480 from SD). */
class Recorder private constructor(private val quality: Quality) {
    internal var aspectRatio: Rational? = null

    fun prepareRecording(context: Context, outputOptions: FileOutputOptions) = PendingRecording(context, this, outputOptions)

    /** Width and height of what is recorded now, both even. */
    internal fun frame(): Pair<Int, Int> {
        val ratio = aspectRatio?.toFloat() ?: return quality.width to quality.height
        val wide = quality.width.toFloat() / quality.height > ratio
        val width = if (wide) (quality.height * ratio).toInt() else quality.width
        val height = if (wide) quality.height else (quality.width / ratio).toInt()
        return (width and 1.inv()) to (height and 1.inv())
    }

    class Builder {
        private var qualitySelector: QualitySelector? = null
        fun setQualitySelector(qualitySelector: QualitySelector) = apply { this.qualitySelector = qualitySelector }
        fun build() = Recorder(qualitySelector?.quality ?: Quality.SD)
    }
}
