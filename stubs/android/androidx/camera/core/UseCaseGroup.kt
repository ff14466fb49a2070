// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

class UseCaseGroup private constructor(internal val viewPort: ViewPort?, internal val useCases: List<UseCase>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<UseCase>()
        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun build() = UseCaseGroup(viewPort, useCases.toList())
    }
}
