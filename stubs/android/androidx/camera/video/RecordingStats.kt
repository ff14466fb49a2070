// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

class RecordingStats internal constructor(val recordedDurationNanos: Long)
