// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

/**
 * CameraX also defines Pause and Resume events; this stub has neither.
 */
abstract class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Start internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)

    class Status internal constructor(stats: RecordingStats) : VideoRecordEvent(stats)

    class Finalize internal constructor(stats: RecordingStats, val error: Int, val cause: Throwable?) : VideoRecordEvent(stats) {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_UNKNOWN = 1
            const val ERROR_FILE_SIZE_LIMIT_REACHED = 2
        }
    }
}
