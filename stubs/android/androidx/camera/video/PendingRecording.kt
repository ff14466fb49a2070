// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class PendingRecording internal constructor(
    private val context: Context,
    private val recorder: Recorder,
    private val outputOptions: FileOutputOptions
) {
    private var audio = false

    /** Like the device, refuses without the RECORD_AUDIO permission. */
    fun withAudioEnabled() = apply {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO permission is not granted")
        }
        audio = true
    }

    /** The stand-in recording never depends on the camera staying bound, so every recording is persistent. */
    fun asPersistentRecording() = this

    fun start(listenerExecutor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val (width, height) = recorder.frame()
        return Recording(outputOptions.file, width, height, audio, listenerExecutor, listener).also { it.begin() }
    }
}
