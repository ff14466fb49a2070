package dev.alvevik.alpha

/**
 * JNI binding of the project's speech library (libalvevik_whisper.so, whisper.cpp inside).
 * Audio is 16 kHz mono float PCM as TranscriptAudio.decode gives it.
 */
object WhisperNative {
    @Volatile
    private var loaded = false

    /**
     * A missing or broken library becomes an IllegalStateException, so TranscriptWorker records
     * the job as "error" and retries instead of crashing on UnsatisfiedLinkError.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        try {
            System.loadLibrary("alvevik_whisper")
        } catch (failure: UnsatisfiedLinkError) {
            throw IllegalStateException("Speech library unavailable", failure)
        }
        loaded = true
    }

    /** Returns a model context, or 0 when the model cannot be loaded. */
    external fun load(path: String): Long

    /** Returns JSON {text, captions: [{startMs, endMs, text}]}. */
    external fun transcribeTimed(context: Long, pcm: FloatArray, threads: Int): String

    external fun free(context: Long)

    /** Aborts a running transcribeTimed; does nothing before the library was loaded. */
    fun cancelIfLoaded() {
        if (loaded) cancel()
    }

    private external fun cancel()
}
