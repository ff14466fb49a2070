// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The stand-in device has a front and a back camera; binding starts the preview stream, unbinding stops it. */
class ProcessCameraProvider private constructor() {
    private var bound: UseCaseGroup? = null

    fun hasCamera(cameraSelector: CameraSelector) = true

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup) {
        bound = useCaseGroup
        for (useCase in useCaseGroup.useCases) when (useCase) {
            is Preview -> useCase.surfaceProvider?.onStreaming(true)
            is VideoCapture<*> -> (useCase.output as? Recorder)?.aspectRatio = useCaseGroup.viewPort?.aspectRatio
        }
    }

    fun unbindAll() {
        bound?.useCases?.filterIsInstance<Preview>()?.forEach { it.surfaceProvider?.onStreaming(false) }
        bound = null
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
