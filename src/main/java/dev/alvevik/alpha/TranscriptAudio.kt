/*
 * Decodes the first audio track of a media URI into one mono float stream at RATE samples per
 * second. A MediaExtractor feeds compressed samples into a MediaCodec decoder, and one loop
 * alternates between queuing input and draining output. Output frames are averaged across channels
 * into a growable Samples buffer, and the buffer is then linearly resampled to RATE. The stopped
 * callback or a thread interrupt aborts decoding with IllegalStateException, and the decoder and
 * extractor are released in finally blocks on every path. A URI with no audio track, or one that
 * decodes to no samples, yields an empty array.
 */
package dev.alvevik.alpha

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.floor

object TranscriptAudio {
    /**
     * Target output rate in Hz: the output length is the decoded length scaled by RATE divided by
     * the decoded rate.
     */
    const val RATE = 16000

    @Throws(IOException::class)
    fun decode(context: Context, uri: Uri, stopped: () -> Boolean = { false }): FloatArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            // If no track has a MIME type starting with "audio/", the method returns an empty
            // array, and the outer finally still releases the extractor.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return floatArrayOf()
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val decoder = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
            val pcm = Samples()
            // Channels and rate start from the track format and are replaced when the decoder
            // reports its actual output format.
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            var inputDone = false
            var outputDone = false
            val info = MediaCodec.BufferInfo()
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
                while (!outputDone) {
                    // This check runs once per loop pass, and each dequeue waits at most 10 ms, so
                    // cancellation is seen within a few tens of milliseconds.
                    if (stopped() || Thread.currentThread().isInterrupted) {
                        throw IllegalStateException("Import cancelled")
                    }
                    if (!inputDone) {
                        val index = decoder.dequeueInputBuffer(10_000)
                        if (index >= 0) {
                            val buffer = checkNotNull(decoder.getInputBuffer(index))
                            val size = extractor.readSampleData(buffer, 0)
                            // A negative size means the extractor is exhausted; an empty buffer
                            // carrying the end-of-stream flag lets the decoder flush and later
                            // mark its last output buffer.
                            if (size < 0) {
                                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    when (val index = decoder.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val next = decoder.outputFormat
                            channels = next.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            rate = next.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            // Without KEY_PCM_ENCODING, the output is treated as 16-bit PCM.
                            encoding = if (next.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                next.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            } else {
                                AudioFormat.ENCODING_PCM_16BIT
                            }
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (index >= 0) {
                            // The duplicate gets its own position and limit, so the slice
                            // offset..offset+size can be set without moving the codec's buffer.
                            val raw = checkNotNull(decoder.getOutputBuffer(index)).duplicate()
                            raw.order(ByteOrder.LITTLE_ENDIAN)
                            raw.position(info.offset)
                            raw.limit(info.offset + info.size)
                            // Any encoding other than float is read as 16-bit shorts.
                            val bytes = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                            val frameBytes = bytes * channels
                            // Average all channels of a frame into one mono sample.
                            while (raw.remaining() >= frameBytes) {
                                var value = 0f
                                repeat(channels) {
                                    value += if (bytes == 4) {
                                        raw.float
                                    } else {
                                        // Dividing by 32768 maps a short into the range -1 to just
                                        // under 1.
                                        raw.short / 32768f
                                    }
                                }
                                pcm.add(value / channels)
                            }
                            // The loop ends only once an output buffer carries the end-of-stream
                            // flag.
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            decoder.releaseOutputBuffer(index, false)
                        }
                    }
                }
            } finally {
                // stop can throw if the codec never started, for example when configure failed;
                // runCatching keeps release reachable.
                runCatching { decoder.stop() }
                decoder.release()
            }
            if (pcm.size == 0) return floatArrayOf()
            // Linear interpolation from the decoded sample rate to RATE.
            val out = FloatArray(((pcm.size.toLong() * RATE) / rate).toInt())
            for (index in out.indices) {
                // This is the fractional input position of each output sample. At 44100 Hz, index
                // 1 maps to 2.75625, giving first = 2 and fraction = 0.75625.
                val source = index.toDouble() * rate / RATE
                // Clamping to the last sample keeps the final positions in range; there, second
                // equals first.
                val first = floor(source).toInt().coerceAtMost(pcm.size - 1)
                val second = (first + 1).coerceAtMost(pcm.size - 1)
                val fraction = (source - first).toFloat()
                out[index] = pcm[first] * (1 - fraction) + pcm[second] * fraction
            }
            return out
        } finally {
            extractor.release()
        }
    }

    /**
     * A growable float list that avoids boxing. It starts with RATE slots and doubles its capacity
     * whenever it is full.
     */
    private class Samples {
        private var values = FloatArray(RATE)
        var size = 0
            private set
        fun add(value: Float) {
            if (size == values.size) values = values.copyOf(values.size * 2)
            values[size++] = value
        }
        /**
         * Reads are not checked against size; decode only asks for indices below size.
         */
        operator fun get(index: Int) = values[index]
    }
}
