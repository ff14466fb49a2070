// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.util.Consumer
import standin.StandInMp4
import java.io.File
import java.util.concurrent.Executor

/**
 * Start is sent at once, Status every 500 ms of the clock (SystemClock, which Robolectric's looper
 * advances); stop() writes a real MP4 of the recorded (unpaused) duration, then sends Finalize.
 */
class Recording internal constructor(
    private val file: File,
    private val width: Int,
    private val height: Int,
    private val audio: Boolean,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>
) {
    private val clock = Handler(Looper.getMainLooper())
    private var recordedMs = 0L
    private var runningSince = -1L
    private var finished = false
    private val tick = object : Runnable {
        override fun run() {
            if (finished) return
            send(VideoRecordEvent.Status(stats()))
            clock.postDelayed(this, 500)
        }
    }

    internal fun begin() {
        runningSince = SystemClock.elapsedRealtime()
        send(VideoRecordEvent.Start(stats()))
        clock.postDelayed(tick, 500)
    }

    /**
     * Sends no Pause event, and resume() no Resume event, unlike CameraX, which reports both to
     * the listener.
     */
    fun pause() {
        if (finished || runningSince < 0) return
        recordedMs += SystemClock.elapsedRealtime() - runningSince
        runningSince = -1
    }

    fun resume() {
        if (!finished && runningSince < 0) runningSince = SystemClock.elapsedRealtime()
    }

    /**
     * Writes the MP4 before returning, on the caller's thread; CameraX's stop() returns at once
     * and finalizes in the background.
     */
    fun stop() {
        if (finished) return
        pause()
        finished = true
        clock.removeCallbacks(tick)
        val failure = runCatching { StandInMp4.write(file, recordedMs, width, height, audio, standin.StandInMicrophone::hears) }.exceptionOrNull()
        val error = if (failure == null) VideoRecordEvent.Finalize.ERROR_NONE else VideoRecordEvent.Finalize.ERROR_UNKNOWN
        send(VideoRecordEvent.Finalize(stats(), error, failure))
    }

    fun close() = stop()

    private fun stats(): RecordingStats {
        val running = if (runningSince < 0) 0 else SystemClock.elapsedRealtime() - runningSince
        return RecordingStats((recordedMs + running) * 1_000_000)
    }

    private fun send(event: VideoRecordEvent) = executor.execute { listener.accept(event) }
}
