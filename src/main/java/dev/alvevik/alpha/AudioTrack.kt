/*
 * Reports whether a media file has a track whose MIME type starts with "audio/", treating any
 * extractor failure as no audio.
 */
package dev.alvevik.alpha

import android.media.MediaExtractor
import java.io.File

internal fun hasAudioTrack(file: File): Boolean {
    val extractor = MediaExtractor()
    return try {
        extractor.setDataSource(file.absolutePath)
        (0 until extractor.trackCount).any { index ->
            extractor.getTrackFormat(index).getString(android.media.MediaFormat.KEY_MIME)
                ?.startsWith("audio/") == true
        }
    } catch (_: Exception) {
        false
    } finally {
        extractor.release()
    }
}
