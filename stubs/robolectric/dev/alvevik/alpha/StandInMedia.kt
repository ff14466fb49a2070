// STAND-IN for the device's media framework parts that Robolectric leaves empty: probing, recording
// and decoding of the MP4 files that the stand-in recorders (stubs/android, StandInMp4) write.
// Named in robolectric.properties `shadows=`; TestAlvevikApplication registers the rest.
package dev.alvevik.alpha

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import standin.StandInMicrophone
import standin.StandInMp4

/** MediaMetadataRetriever: duration, size and rotation read from the file. */
@Implements(MediaMetadataRetriever::class)
class ShadowStandInRetriever {
    private var info: StandInMp4.Info? = null

    @Implementation
    fun setDataSource(path: String) { info = StandInMp4.read(File(path)) }

    @Implementation
    fun extractMetadata(key: Int): String? = info?.run {
        when (key) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> durationMs.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> width.takeIf { hasVideo }?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> height.takeIf { hasVideo }?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> rotation.toString()
            else -> null
        }
    }
}

/**
 * MediaRecorder on the microphone: stop() writes an MP4 of the time recorded (what
 * StandInMicrophone hears); at the max duration it stops itself and reports
 * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, after which stop() throws as on a device.
 */
@Implements(MediaRecorder::class)
class ShadowStandInRecorder : ShadowMediaRecorder() {
    @RealObject private lateinit var recorder: MediaRecorder
    private val clock = Handler(Looper.getMainLooper())
    private var startedAt = -1L
    private val limit = Runnable {
        finish(maxDuration.toLong())
        infoListener?.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
    }

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
        if (maxDuration > 0) clock.postDelayed(limit, maxDuration.toLong())
    }

    @Implementation
    override fun stop() {
        check(startedAt >= 0) { "stop called in an invalid state" }
        finish(SystemClock.elapsedRealtime() - startedAt)
        super.stop()
    }

    @Implementation
    override fun release() {
        clock.removeCallbacks(limit)
        super.release()
    }

    private fun finish(ms: Long) {
        clock.removeCallbacks(limit)
        startedAt = -1
        StandInMp4.write(File(outputPath), ms, 0, 0, true, StandInMicrophone::hears)
    }
}

/** MediaExtractor: the file's tracks; the audio track's samples are its AAC frames. */
@Implements(MediaExtractor::class)
class ShadowStandInExtractor {
    private var formats = emptyList<MediaFormat>()
    private var frames = emptyList<ByteArray>()
    private var next = 0
    private var selected = -1

    @Implementation
    fun setDataSource(path: String) {
        val file = File(path)
        val info = StandInMp4.read(file)
        formats = listOfNotNull(
            if (info.hasVideo) MediaFormat.createVideoFormat("video/avc", info.width, info.height) else null,
            if (info.hasAudio) MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1) else null,
        )
        frames = StandInMp4.audioFrames(file)
    }

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = setDataSource(checkNotNull(uri.path))

    @Implementation fun getTrackCount() = formats.size
    @Implementation fun getTrackFormat(index: Int) = formats[index]
    @Implementation fun selectTrack(index: Int) { selected = index }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (selected < 0 || formats[selected].getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC || next >= frames.size) return -1
        buffer.position(offset)
        buffer.put(frames[next])
        return frames[next].size
    }

    @Implementation fun getSampleTime() = if (next < frames.size) next * 1024L * 1_000_000 / 44_100 else -1L
    @Implementation fun advance() = ++next < frames.size
    @Implementation fun release() = Unit
}

/** Os.link (TranscriptJobs retains a recording by a hard link): Robolectric's Linux has none. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowStandInLinux : org.robolectric.shadows.ShadowLinux() {
    @Implementation
    fun link(oldPath: String, newPath: String) {
        java.nio.file.Files.createLink(File(newPath).toPath(), File(oldPath).toPath())
    }
}

/** Host registrations for the stand-ins above: the AAC decoder and MediaPlayer's media info. */
object StandInMedia {
    fun register() {
        // Decodes StandInMp4's frames to 1024 samples of 16-bit PCM: a 220 Hz tone for a voiced
        // frame, silence otherwise.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(64, 2048) { input, output ->
            val frame = ByteArray(input.remaining()).also { input.get(it) }
            val voiced = frame.contentEquals(StandInMp4.VOICED_AAC)
            val pcm = output.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until 1024) pcm.putShort(if (voiced) (sin(i * 2 * Math.PI * 220 / 44_100) * 10_000).toInt().toShort() else 0)
        })
        ShadowMediaPlayer.setMediaInfoProvider(::mp4Info)
    }

    /** The length of a StandInMp4 file named by [source], or null for anything else. */
    fun mp4Info(source: org.robolectric.shadows.util.DataSource): ShadowMediaPlayer.MediaInfo? {
        val path = ReflectionHelpers.getField<String>(source, "dataSource").removePrefix("file://")
        return runCatching { ShadowMediaPlayer.MediaInfo(StandInMp4.read(File(path)).durationMs.toInt(), 0) }.getOrNull()
    }
}
