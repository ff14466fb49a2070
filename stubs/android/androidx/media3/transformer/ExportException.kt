// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.transformer

class ExportException internal constructor(message: String, cause: Throwable?) : Exception(message, cause)
