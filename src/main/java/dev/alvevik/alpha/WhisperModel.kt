package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * The on-device speech model. The file appears only once WhisperModelWorker has downloaded it in
 * full, so an existing non-empty file is a usable model.
 */
class WhisperModel(context: Context) {
    val file = File(context.noBackupFilesDir, "whisper/$NAME.bin")

    fun ready(): Boolean = file.isFile && file.length() > 0

    companion object {
        /** Served by the gateway as /models/<NAME>.bin. */
        const val NAME = "ggml-tiny-q5_1"
        const val URL = "${PublicDeployment.ORIGIN}/models/$NAME.bin"
        internal const val PROGRESS = "progress"
        internal const val FAILURE = "failure"

        /** Download progress and the last failure, written by WhisperModelWorker. */
        internal fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("whisper-model", Context.MODE_PRIVATE)

        /**
         * A ready model wins over anything recorded; otherwise a recorded failure is shown until
         * the next attempt clears it, and without one the download progress (0% before it starts).
         */
        fun status(context: Context): String {
            if (WhisperModel(context).ready()) return "Automatic transcription ready"
            val prefs = prefs(context)
            prefs.getString(FAILURE, null)?.let { return "Transcription setup will retry: $it" }
            return "Preparing transcription: ${prefs.getInt(PROGRESS, 0)}%"
        }
    }
}
