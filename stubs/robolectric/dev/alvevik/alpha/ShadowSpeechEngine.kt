package dev.alvevik.alpha

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * STAND-IN for the device's speech engine (a TextToSpeech service with an installed offline
 * voice). Named in robolectric.properties `shadows=`, it extends Robolectric's TextToSpeech: the
 * engine starts (onInit SUCCESS, posted as a real engine does), offers one local voice for the
 * default locale, and synthesizes to a real WAV (16 kHz mono PCM, a tone 60 ms per character)
 * before reporting onStart/onDone. Robolectric's MediaPlayer then gets the file's length so a
 * WAV made from it can play.
 */
@Implements(TextToSpeech::class)
class ShadowSpeechEngine : ShadowTextToSpeech() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener?, engine: String?, packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        // Any WAV the app writes from this engine's output plays for its own length (and the
        // stand-in media files still play).
        ShadowMediaPlayer.setMediaInfoProvider { source -> wavMillis(source)?.let { ShadowMediaPlayer.MediaInfo(it, 0) } ?: StandInMedia.mp4Info(source) }
        main.post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun getVoices(): Set<Voice> = super.getVoices().ifEmpty {
        setOf(Voice("stand-in-local", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        val samples = (text.length * 60 * RATE / 1000).coerceAtLeast(RATE / 10)
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            fun int(value: Int) = out.writeInt(Integer.reverseBytes(value))
            fun short(value: Int) = out.writeShort(java.lang.Short.reverseBytes(value.toShort()).toInt())
            out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVE")
            out.writeBytes("fmt "); int(16); short(1); short(1); int(RATE); int(RATE * 2); short(2); short(16)
            out.writeBytes("data"); int(samples * 2)
            for (i in 0 until samples) short((sin(i * 2 * Math.PI * 220 / RATE) * 6000).toInt())
        }
        val listener = utteranceProgressListener
        main.post { listener?.onStart(utteranceId); listener?.onDone(utteranceId) }
        return TextToSpeech.SUCCESS
    }

    private companion object {
        const val RATE = 16_000

        /** The length of a PCM WAV file named by [source], or null for anything else. */
        fun wavMillis(source: DataSource): Int? = runCatching {
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            val file = File(path.removePrefix("file://"))
            RandomAccessFile(file, "r").use { wav ->
                require(wav.readInt() == 0x52494646)
                ((file.length() - 44) * 1000 / (RATE * 2)).toInt()
            }
        }.getOrNull()
    }
}
