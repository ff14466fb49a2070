// Stand-in for CameraX (androidx.camera), which is not served here: only what InlineRecorder calls.
package androidx.camera.video

import java.io.File

/** The stand-in's files stay far below any size limit (a few hundred KB a minute), so the limit is taken and not applied. */
class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun setFileSizeLimit(fileSizeLimitBytes: Long) = this
        fun build() = FileOutputOptions(file)
    }
}
