// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.effect.Crop
import standin.StandInMp4
import java.io.File

/**
 * Exports on the looper it was built on, after start() returns: reads the input MP4 (a file: URI),
 * applies the clipping, Crop and setRemoveVideo, and writes a new MP4 of the result
 * (generated H.264 frames and silent AAC, as the stand-in recorder writes), then calls
 * onCompleted; an input it cannot read or an output it cannot write ends in onError.
 */
class Transformer private constructor(private val listeners: List<Listener>, looper: Looper) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exception: ExportException) {}
    }

    class Builder(context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun setAudioMimeType(audioMimeType: String) = this
        fun setVideoMimeType(videoMimeType: String) = this
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(listeners.toList(), Looper.myLooper() ?: Looper.getMainLooper())
    }

    private val handler = Handler(looper)
    private var job: Runnable? = null

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        check(job == null) { "Export already in progress" }
        val composition = Composition(editedMediaItem)
        job = Runnable {
            job = null
            val output = File(path)
            runCatching { export(editedMediaItem, output) }
                .onSuccess { listeners.forEach { it.onCompleted(composition, ExportResult()) } }
                .onFailure { error ->
                    output.delete()
                    val exception = ExportException("Export failed: ${error.message}", error)
                    listeners.forEach { it.onError(composition, ExportResult(), exception) }
                }
        }.also { handler.post(it) }
    }

    fun cancel() {
        job?.let { handler.removeCallbacks(it) }
        job = null
    }

    private fun export(item: EditedMediaItem, output: File) {
        val media = item.mediaItem
        val source = File(checkNotNull(media.localConfiguration?.uri?.path) { "Only file: URIs are read" })
        val input = StandInMp4.read(source)
        val clipping = media.clippingConfiguration
        val start = clipping.startPositionMs.coerceIn(0, input.durationMs)
        val end = if (clipping.endPositionMs == C.TIME_END_OF_SOURCE) input.durationMs
        else clipping.endPositionMs.coerceIn(start, input.durationMs)
        var width = 0f
        var height = 0f
        if (input.hasVideo && !item.removeVideo) {
            val turned = input.rotation % 180 != 0
            width = (if (turned) input.height else input.width).toFloat()
            height = (if (turned) input.width else input.height).toFloat()
            for (crop in item.effects.videoEffects.filterIsInstance<Crop>()) {
                width *= (crop.right - crop.left) / 2
                height *= (crop.top - crop.bottom) / 2
            }
        }
        StandInMp4.write(output, end - start, Math.round(width), Math.round(height), input.hasAudio)
    }
}
