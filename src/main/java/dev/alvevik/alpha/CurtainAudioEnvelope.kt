/*
 * Turns a RIFF/WAVE file into a loudness envelope with one dB value per 20 ms window, then into a
 * smoothed 0..1 energy track. analyze walks the chunk list, accepts one format chunk and collects
 * the data chunks. It then decodes frames in buffered reads, averages channel power per frame and
 * stores an RMS dB level each time the frame count crosses a window boundary. It also derives a
 * reference level from the loud windows and the absolute peak sample. smooth later maps each level
 * into a range below that reference and applies attack/release filtering, and the long loops stop
 * with InterruptedException once the thread is interrupted.
 */
package dev.alvevik.alpha

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The constructor is private, so instances come only from analyze, after the source has been
 * validated and decoded.
 */
class CurtainAudioEnvelope private constructor(
    val audioGenerationKey: String,
    val durationMs: Long,
    val intervalMs: Int,
    private val sourceDbLevels: FloatArray,
    val referenceDb: Float,
    val peakMagnitude: Float
) {
    val algorithmVersion = 1
    val complete = true
    val sampleCount: Int get() = sourceDbLevels.size
    /**
     * Four bytes per stored level plus a fixed 256 bytes; for example, 3,000 windows give 12,256.
     */
    internal val byteCount get() = sourceDbLevels.size * Float.SIZE_BYTES + 256

    fun smooth(profile: CurtainEnvelopeProfile = CurtainEnvelopeProfile()): CurtainEnergyTrack {
        require(profile.valid()) { "Invalid curtain response profile" }
        val out = FloatArray(sourceDbLevels.size)
        // The floor sits 36 dB below the reference but never below SILENCE_DB: a reference of -12
        // gives a floor of -48 and a range of 36, while -30 gives -55 and a range of 25.
        val floor = max(SILENCE_DB, referenceDb - 36f)
        val range = referenceDb - floor
        // These are one-pole coefficients per window step; with an attackMs of 20, attack = 1 -
        // e^-1 ≈ 0.632 of the gap is closed each window.
        val attack = (1 - exp(-intervalMs.toDouble() / profile.attackMs)).toFloat()
        val release = (1 - exp(-intervalMs.toDouble() / profile.releaseMs)).toFloat()
        var energy = 0f
        // The thread interrupt is polled once every 1,024 windows, when i and 1023 is zero.
        sourceDbLevels.indices.forEach { i ->
            if (i and 1023 == 0) interrupted()
            val db = sourceDbLevels[i]
            // Windows below SILENCE_DB, or a non-positive range, count as zero; with a floor of
            // -48 and a range of 36, a level of -30 dB normalizes to 0.5.
            val normalized = if (db < SILENCE_DB || range <= 0f) 0f else
                ((db - floor) / range).coerceIn(0f, 1f)
            val target = (normalized * profile.sensitivity).coerceIn(0f, 1f)
            // Energy moves a fixed fraction toward the target, using the attack coefficient when
            // rising and the release coefficient when falling.
            energy += (if (target > energy) attack else release) * (target - energy)
            out[i] = energy.coerceIn(0f, 1f)
        }
        return CurtainEnergyTrack(audioGenerationKey, durationMs, intervalMs, out)
    }

    companion object {
        const val INTERVAL_MS = 20
        const val SILENCE_DB = -55f
        const val MAX_WINDOWS = 360_000
        private const val MAX_SOURCE_BYTES = 2L * 1024L * 1024L * 1024L

        /**
         * Returns the SHA-256 of the whole file as 64 lowercase hex characters, the exact form
         * analyze's identity check accepts. Sizes must be within 12 bytes to 2 GiB.
         */
        fun fingerprint(file: File): String {
            require(file.isFile && file.length() in 12..MAX_SOURCE_BYTES) { "Invalid audio source size" }
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered(65_536).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    interrupted()
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * When no key is given, the default runs fingerprint, which reads the whole file before
         * parsing starts.
         */
        fun analyze(file: File, audioGenerationKey: String = fingerprint(file)): CurtainAudioEnvelope {
            require(audioGenerationKey.matches(Regex("[0-9a-f]{64}"))) { "Invalid audio identity" }
            RandomAccessFile(file, "r").use { input ->
                require(input.length() in 12L..MAX_SOURCE_BYTES) { "Invalid audio source size" }
                require(input.fourcc() == "RIFF") { "Unsupported audio container" }
                // The RIFF size field excludes the 8-byte "RIFF" tag and size, so the end offset
                // is 8 plus that value and must fit within the file.
                val riffEnd = 8L + input.u32()
                require(riffEnd in 12L..input.length() && input.fourcc() == "WAVE") { "Invalid WAV length" }
                var format: Format? = null
                val chunks = ArrayList<Chunk>()
                var chunkCount = 0
                // The loop runs while a full 8-byte chunk header still fits before riffEnd;
                // leftover bytes fail the check after the loop.
                while (input.filePointer + 8 <= riffEnd) {
                    interrupted()
                    chunkCount++
                    require(chunkCount <= 4096) { "Too many WAV chunks" }
                    val id = input.fourcc()
                    val size = input.u32()
                    val start = input.filePointer
                    val end = start + size
                    require(end >= start && end <= riffEnd) { "Truncated WAV chunk" }
                    when (id) {
                        "fmt " -> {
                            // Only one format chunk is allowed, and its size must be between 16
                            // and 65,536 bytes.
                            require(format == null && size in 16L..65_536L) { "Invalid WAV format chunk" }
                            val rawEncoding = input.u16(); val channels = input.u16(); val rate = input.u32().toInt()
                            // The byte-rate field is skipped.
                            input.u32(); val align = input.u16(); val bits = input.u16()
                            // For the extensible tag 0xfffe, the extension size must be at least
                            // 22 and the channel mask is skipped. The subformat's first two bytes
                            // become the encoding, its next two must be zero, and its remaining 12
                            // bytes must match the standard suffix.
                            val encoding = if (rawEncoding != 0xfffe) rawEncoding else {
                                require(size >= 40 && input.u16() >= 22) { "Invalid extensible format" }
                                val valid = input.u16(); input.u32(); val sub = ByteArray(16)
                                input.readFully(sub)
                                // Last 12 bytes of the standard WAVE subformat GUID
                                require(sub.copyOfRange(4, 16).contentEquals(
                                    byteArrayOf(0, 0, 16, 0, 0x80.toByte(), 0, 0, 0xaa.toByte(), 0, 0x38, 0x9b.toByte(), 0x71)
                                )) { "Unsupported WAV subtype" }
                                require(valid == 0 || valid == bits) { "Unsupported padded sample format" }
                                (sub[0].toInt() and 255) or ((sub[1].toInt() and 255) shl 8).also {
                                    require(sub[2].toInt() == 0 && sub[3].toInt() == 0) { "Unsupported WAV subtype" }
                                }
                            }
                            // Only 1 to 32 channels and rates from 1,000 to 384,000 Hz are
                            // accepted.
                            require(channels in 1..32 && rate in 1_000..384_000) { "Unsupported channel/sample rate" }
                            // Accepts integer PCM at 8, 16, 24 or 32 bits, or 32-bit float.
                            require((encoding == 1 && bits in listOf(8, 16, 24, 32)) ||
                                (encoding == 3 && bits == 32)) { "Unsupported WAV encoding" }
                            // Alignment must equal one frame of whole bytes; stereo 16-bit gives
                            // 4.
                            require(align == channels * (bits / 8)) { "Invalid WAV block alignment" }
                            format = Format(encoding, channels, rate, bits, align)
                        }
                        "data" -> if (size > 0) chunks += Chunk(start, size)
                    }
                    // Odd-sized chunks carry one pad byte. Seeking to the padded end also skips
                    // any format bytes left unread.
                    val padded = end + (size and 1L)
                    require(padded <= riffEnd) { "Missing WAV chunk padding" }
                    input.seek(padded)
                }
                require(input.filePointer == riffEnd) { "Partial WAV chunk header" }
                val fmt = requireNotNull(format) { "Missing WAV format" }
                // Each data chunk must hold whole frames, so a frame never spans two chunks.
                require(chunks.isNotEmpty() && chunks.all { it.bytes % fmt.align == 0L }) { "Missing/truncated audio frames" }
                val frames = chunks.sumOf { it.bytes / fmt.align }
                require(frames > 0)
                val windowMs = INTERVAL_MS.toLong()
                // For example, 44,101 frames at 44,100 Hz give 44,101,000 / 882,000 ≈ 50.001,
                // which rounds up to 51 windows.
                val windows = ceil(frames.toDouble() * 1_000L / (fmt.rate * windowMs)).toLong()
                require(windows in 1L..MAX_WINDOWS) { "Audio exceeds curtain analysis bound" }
                // The buffer is a multiple of the frame size, so reads never split a frame; with
                // an alignment of 6 it holds 65,532 bytes.
                val buffer = ByteArray((65_536 / fmt.align) * fmt.align)
                var current = 0.0; var currentFrames = 0; var out = 0
                var peak = 0f
                // Stores the RMS level of the pending window in dB and starts a new window
                fun flush(levels: FloatArray) {
                    if (currentFrames == 0) return
                    // RMS is floored at 1e-6, which is -120 dB, so log10 never sees zero.
                    val rms = sqrt(current / currentFrames).coerceAtLeast(1e-6)
                    levels[out++] = (20 * log10(rms)).toFloat().coerceIn(-120f, 0f)
                    current = 0.0; currentFrames = 0
                }
                val levels = FloatArray(windows.toInt()); var consumedFrames = 0L
                chunks.forEach { chunk ->
                    input.seek(chunk.start); var remaining = chunk.bytes
                    while (remaining > 0) {
                        interrupted()
                        val n = minOf(remaining, buffer.size.toLong()).toInt()
                        input.readFully(buffer, 0, n); var i = 0
                        while (i < n) {
                            var frameEnergy = 0.0
                            repeat(fmt.channels) {
                                // Peak uses the raw value, so float samples beyond ±1 still raise
                                // it, while energy uses the clamped value.
                                val value = buffer.sample(i, fmt); require(value.isFinite()) { "Non-finite audio sample" }; peak = maxOf(peak, kotlin.math.abs(value))
                                val v = value.coerceIn(-1f, 1f).toDouble()
                                frameEnergy += v * v; i += fmt.bits / 8
                            }
                            // The window closes when consumedFrames × 1,000 reaches rate × (out +
                            // 1) × 20. At 44,100 Hz that happens every 882 frames; at 11,025 Hz it
                            // happens after frames 221, 441 and so on.
                            current += frameEnergy / fmt.channels; currentFrames++; consumedFrames++
                            if (consumedFrames * 1_000L >= fmt.rate * ((out + 1L) * windowMs)) flush(levels)
                        }
                        remaining -= n
                    }
                }
                // Flushes the last, partial window.
                flush(levels)
                // The flush count must match the precomputed window count, or the levels array
                // would hold unfilled entries.
                require(out == levels.size) { "Invalid envelope sample count" }
                val sorted = levels.filter { it >= SILENCE_DB }.toFloatArray().also { it.sort() }
                val reference = if (sorted.isEmpty()) -30f else
                    sorted[(((sorted.size - 1) * .95).toInt())].coerceIn(-30f, -6f)
                // Duration is rounded up to whole milliseconds: 44,101 frames at 44,100 Hz give
                // 1,001 ms. Peak is capped at 32.
                return CurtainAudioEnvelope(audioGenerationKey, (frames * 1_000L + fmt.rate - 1) / fmt.rate, INTERVAL_MS, levels, reference, peak.coerceAtMost(32f))
            }
        }

        private data class Format(val encoding: Int, val channels: Int, val rate: Int, val bits: Int, val align: Int)
        private data class Chunk(val start: Long, val bytes: Long)
        /**
         * Samples are little-endian. 8-bit samples are unsigned around 128, and 24-bit samples are
         * sign-extended by shifting left 8 and then arithmetically right 8. 32-bit samples are
         * read as an IEEE float for encoding 3 and as a scaled integer otherwise.
         */
        private fun ByteArray.sample(offset: Int, fmt: Format): Float = when (fmt.bits) {
            8 -> ((u8(offset) - 128) / 128f)
            16 -> (u8(offset) or (u8(offset + 1) shl 8)).toShort() / 32768f
            24 -> (((u8(offset) or (u8(offset + 1) shl 8) or (u8(offset + 2) shl 16)) shl 8 shr 8) / 8_388_608f)
            32 -> (u8(offset) or (u8(offset + 1) shl 8) or (u8(offset + 2) shl 16) or (u8(offset + 3) shl 24))
                .let { if (fmt.encoding == 3) Float.fromBits(it) else it / 2_147_483_648f }
            else -> throw IOException("Unsupported PCM representation")
        }
        private fun ByteArray.u8(i: Int) = this[i].toInt() and 255
        private fun RandomAccessFile.fourcc(): String = ByteArray(4).also { readFully(it) }.toString(Charsets.US_ASCII)
        private fun RandomAccessFile.u16(): Int = readUnsignedByte() or (readUnsignedByte() shl 8)
        /**
         * Returned as a Long, so sizes at or above 2^31 stay positive.
         */
        private fun RandomAccessFile.u32(): Long = u16().toLong() or (u16().toLong() shl 16)
        /**
         * The check reads the flag without clearing it, so the thread stays interrupted after the
         * exception.
         */
        private fun interrupted() { if (Thread.currentThread().isInterrupted) throw InterruptedException("Curtain analysis canceled") }
    }
}
