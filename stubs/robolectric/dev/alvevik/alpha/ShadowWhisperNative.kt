package dev.alvevik.alpha

import java.io.File
import java.util.Locale
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for the native speech library (libalvevik_whisper, whisper.cpp) and its model, which
 * cannot be had here. Named in robolectric.properties `shadows=`, it replaces WhisperNative's
 * external functions under Robolectric (System.loadLibrary is then a no-op), so the project's
 * transcription code runs. It recognises no words: it finds voiced stretches by energy (RMS of
 * 25 ms frames against a threshold) and gives one caption "[speech 1.2 s]" per stretch; silence
 * gives "" and no captions, which TranscriptJobs.finish turns into "no_speech".
 */
@Implements(WhisperNative::class)
class ShadowWhisperNative {
    private val contexts = mutableSetOf<Long>()
    private var next = 0L

    /** Like the library: a handle only for an existing, non-empty model file, otherwise 0. */
    @Implementation
    fun load(path: String): Long = synchronized(contexts) {
        val model = File(path)
        if (!model.isFile || model.length() == 0L) 0L else (++next).also { contexts += it }
    }

    @Implementation
    fun transcribeTimed(context: Long, pcm: FloatArray, threads: Int): String {
        check(synchronized(contexts) { context in contexts }) { "Unknown whisper context" }
        val frames = (pcm.size + FRAME - 1) / FRAME
        val voiced = BooleanArray(frames) { frame ->
            val from = frame * FRAME
            val to = minOf(from + FRAME, pcm.size)
            var sum = 0.0
            for (i in from until to) sum += pcm[i] * pcm[i]
            sqrt(sum / (to - from)) >= THRESHOLD
        }
        val captions = JSONArray()
        var frame = 0
        while (frame < frames) {
            if (!voiced[frame]) { frame++; continue }
            // A stretch runs from its first voiced frame to its last one, bridging pauses up to GAP.
            val first = frame
            var last = frame
            while (frame < frames && frame - last <= GAP) {
                if (voiced[frame]) last = frame
                frame++
            }
            val startMs = first.toLong() * FRAME * 1000 / RATE
            val endMs = minOf((last + 1L) * FRAME, pcm.size.toLong()) * 1000 / RATE
            if (endMs - startMs < MIN_MS) continue
            captions.put(JSONObject().put("startMs", startMs).put("endMs", endMs)
                .put("text", String.format(Locale.ROOT, "[speech %.1f s]", (endMs - startMs) / 1000.0)))
        }
        val text = (0 until captions.length()).joinToString(" ") { captions.getJSONObject(it).getString("text") }
        return JSONObject().put("text", text).put("captions", captions).toString()
    }

    @Implementation
    fun free(context: Long) {
        synchronized(contexts) { contexts -= context }
    }

    /** Nothing to abort: a stand-in run returns at once. */
    @Implementation
    fun cancel() = Unit

    private companion object {
        const val RATE = 16_000
        const val FRAME = RATE * 25 / 1000
        const val THRESHOLD = 0.01
        const val GAP = 12
        const val MIN_MS = 100
    }
}
