// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.core

/** What UseCaseGroup.Builder.addUseCase takes: a Preview or a VideoCapture. */
abstract class UseCase internal constructor()
