// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.core.Preview
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Shows a flat grey "picture" while the stand-in camera streams; the stream state changes on the main thread, after the bind. */
class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { COMPATIBLE }
    enum class StreamState { IDLE, STREAMING }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE

    private val stream = MutableLiveData(StreamState.IDLE)
    val previewStreamState: LiveData<StreamState> get() = stream

    val surfaceProvider = Preview.SurfaceProvider { streaming ->
        Handler(Looper.getMainLooper()).post {
            stream.value = if (streaming) StreamState.STREAMING else StreamState.IDLE
            setBackgroundColor(if (streaming) Color.rgb(96, 104, 112) else Color.TRANSPARENT)
        }
    }
}
