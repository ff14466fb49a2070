// Stand-in helper for the camera and media3 transformer stand-ins (not served here): writes and reads small real MP4 files.
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Writes an MP4 of a given duration that real players and probes accept: H.264 Baseline video at
 * 30 fps (one IDR frame of raw I_PCM macroblocks showing a colour gradient, then P frames that
 * skip every macroblock) and/or mono AAC-LC silence at 44.1 kHz. Reads back the few facts a
 * caller needs (duration, size, rotation, which tracks) from any non-fragmented MP4.
 */
object StandInMp4 {
    class Info(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val rotation: Int,
        val hasVideo: Boolean,
        val hasAudio: Boolean
    )

    private const val FPS = 30
    private const val VIDEO_SCALE = 30_000
    private const val RATE = 44_100
    // One mono AAC-LC raw data block: an SCE with max_sfb 0 (all spectra zero), then END.
    private val SILENT_AAC = bytes(0x01, 0x40, 0x20, 0x07)
    // The same block after a one-byte FIL element: still silence to a real decoder; the stand-in
    // decoder (stubs/robolectric) plays a frame that starts with it as voice.
    val VOICED_AAC = bytes(0xC2, 0x00, 0x02, 0x80, 0x40, 0x0E)
    // AudioSpecificConfig: AAC-LC, 44.1 kHz, one channel.
    private val AAC_CONFIG = bytes(0x12, 0x08)
    private val MATRIX = u32(0x10000) + u32(0) + u32(0) + u32(0) + u32(0x10000) + u32(0) + u32(0) + u32(0) + u32(0x40000000)

    private class Track(
        val handler: String,
        val scale: Int,
        val mediaDuration: Long,
        val deltas: List<Int>,
        val samples: List<ByteArray>,
        val entry: ByteArray,
        val width: Int,
        val height: Int,
        val syncFirstOnly: Boolean
    ) {
        var offset = 0L
    }

    /**
     * A width of 0 means no video track; width and height are rounded down to even numbers.
     * [voiced] tells, by the time in ms, which audio frames carry voice (see StandInMicrophone).
     */
    fun write(file: File, durationMs: Long, width: Int, height: Int, audio: Boolean, voiced: (Long) -> Boolean = { false }) {
        // Odd sizes lose one pixel, so a request for 641 by 481 is written, and read back, as 640
        // by 480.
        val w = width and 1.inv()
        val h = height and 1.inv()
        require((w > 0 && h > 0) || audio) { "Nothing to write" }
        val ms = durationMs.coerceAtLeast(1)
        val tracks = listOfNotNull(if (w > 0 && h > 0) video(ms, w, h) else null, if (audio) audio(ms, voiced) else null)
        val ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isom"), ascii("iso2"), ascii("avc1"), ascii("mp41"))
        var offset = ftyp.size + 8L
        for (track in tracks) {
            track.offset = offset
            offset += track.samples.sumOf { it.size.toLong() }
        }
        file.outputStream().buffered().use { out ->
            out.write(ftyp)
            // The mdat size is one 32-bit field, so sample data past 4 GiB makes u32 throw; no
            // 64-bit box size is ever written.
            out.write(u32(offset - ftyp.size))
            out.write(ascii("mdat"))
            tracks.forEach { track -> track.samples.forEach(out::write) }
            out.write(moov(ms, tracks))
        }
    }

    /**
     * Only moov is read. Duration comes from mvhd alone, and edit lists and each track's own
     * duration are ignored. Size and rotation come from the first track whose handler is vide, and
     * hasAudio is set by any soun track. Fragmented files are not followed.
     */
    fun read(file: File): Info = RandomAccessFile(file, "r").use { f ->
        var duration = -1L
        var width = 0
        var height = 0
        var rotation = 0
        var video = false
        var audio = false
        fun boxes(start: Long, end: Long, visit: (type: String, body: Long, end: Long) -> Unit) {
            var at = start
            while (at + 8 <= end) {
                f.seek(at)
                var size = f.readInt().toLong() and 0xFFFFFFFFL
                val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.ISO_8859_1)
                var body = at + 8
                if (size == 1L) { size = f.readLong(); body += 8 } else if (size == 0L) size = end - at
                require(size >= body - at && at + size <= end) { "Broken MP4 box $type" }
                visit(type, body, at + size)
                at += size
            }
        }
        fun version(body: Long): Int { f.seek(body); return f.readUnsignedByte().also { f.skipBytes(3) } }
        boxes(0, f.length()) { type, body, end ->
            if (type == "moov") boxes(body, end) { inner, innerBody, innerEnd ->
                when (inner) {
                    "mvhd" -> {
                        val v1 = version(innerBody) == 1
                        f.skipBytes(if (v1) 16 else 8)
                        val scale = f.readInt().toLong() and 0xFFFFFFFFL
                        val length = if (v1) f.readLong() else f.readInt().toLong() and 0xFFFFFFFFL
                        duration = if (scale > 0) length * 1000 / scale else 0
                    }
                    "trak" -> {
                        var handler = ""
                        var matrix = IntArray(0)
                        var size = 0 to 0
                        boxes(innerBody, innerEnd) { part, partBody, partEnd ->
                            if (part == "tkhd") {
                                f.skipBytes(if (version(partBody) == 1) 32 else 20)
                                f.skipBytes(16)
                                matrix = IntArray(9) { f.readInt() }
                                // tkhd width and height are 16.16 fixed point and only the integer
                                // part is kept, so 0x02D00000 gives 720.
                                size = (f.readInt() ushr 16) to (f.readInt() ushr 16)
                            }
                            if (part == "mdia") boxes(partBody, partEnd) { leaf, leafBody, _ ->
                                if (leaf == "hdlr") {
                                    f.seek(leafBody + 8)
                                    handler = ByteArray(4).also { f.readFully(it) }.toString(Charsets.ISO_8859_1)
                                }
                            }
                        }
                        if (handler == "vide" && !video) {
                            video = true
                            width = size.first
                            height = size.second
                            if (matrix.size == 9) {
                                // The angle comes from the matrix's a and b entries: a = 0, b =
                                // 0x10000 gives atan2(65536, 0) = 90, and a = -0x10000, b = 0
                                // gives 180.
                                val degrees = Math.toDegrees(atan2(matrix[1].toDouble(), matrix[0].toDouble())).roundToInt()
                                rotation = (degrees + 360) % 360
                            }
                        }
                        if (handler == "soun") audio = true
                    }
                }
            }
        }
        require(duration >= 0 && (video || audio)) { "Not an MP4 with audio or video: $file" }
        Info(duration, width, height, rotation, video, audio)
    }

    /** The audio frames of a file this object wrote (ftyp, mdat, moov; one chunk per track), in order. */
    fun audioFrames(file: File): List<ByteArray> {
        val data = file.readBytes()
        fun int(at: Int) = ((data[at].toInt() and 0xFF) shl 24) or ((data[at + 1].toInt() and 0xFF) shl 16) or
            ((data[at + 2].toInt() and 0xFF) shl 8) or (data[at + 3].toInt() and 0xFF)
        val text = String(data, Charsets.ISO_8859_1)
        // This is not a general reader. The sizes of ftyp and mdat give the start of moov, and the
        // text soun, then the next stsz and stco, are searched for from there. All samples are
        // taken as one chunk, so a file laid out other than as write lays it out can yield wrong
        // frames.
        val sound = text.indexOf("soun", int(0) + int(int(0))).takeIf { it > 0 } ?: return emptyList()
        val sizes = text.indexOf("stsz", sound) + 12
        var offset = int(text.indexOf("stco", sound) + 12)
        return List(int(sizes)) { index ->
            val size = int(sizes + 4 + index * 4)
            data.copyOfRange(offset, offset + size).also { offset += size }
        }
    }

    private fun video(ms: Long, width: Int, height: Int): Track {
        val columns = (width + 15) / 16
        val rows = (height + 15) / 16
        val macroblocks = columns * rows
        val level = when {
            macroblocks <= 1620 -> 30
            macroblocks <= 3600 -> 31
            macroblocks <= 8192 -> 40
            else -> 51
        }
        val sps = nal(0x67, Bits().apply {
            byte(66); byte(0xC0); byte(level) // Baseline, constraint_set0/1
            ue(0) // seq_parameter_set_id
            ue(4) // log2_max_frame_num_minus4: frame_num has 8 bits
            ue(2) // pic_order_cnt_type 2: output order is decoding order
            ue(1) // max_num_ref_frames
            bit(0) // gaps_in_frame_num_value_allowed_flag
            ue(columns - 1); ue(rows - 1)
            bit(1) // frame_mbs_only_flag
            bit(1) // direct_8x8_inference_flag
            val cropRight = (columns * 16 - width) / 2
            val cropBottom = (rows * 16 - height) / 2
            if (cropRight > 0 || cropBottom > 0) { bit(1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else bit(0)
            bit(0) // vui_parameters_present_flag
            trailing()
        }.bytes())
        val pps = nal(0x68, Bits().apply {
            ue(0); ue(0) // pic_parameter_set_id, seq_parameter_set_id
            bit(0); bit(0) // CAVLC, bottom_field_pic_order_in_frame_present_flag
            ue(0); ue(0); ue(0) // slice groups, ref idx l0/l1 defaults
            bit(0); bits(0, 2) // weighted prediction off
            se(0); se(0); se(0) // pic_init_qp/qs, chroma_qp_index_offset
            bit(1) // deblocking_filter_control_present_flag
            bit(0); bit(0) // constrained_intra_pred_flag, redundant_pic_cnt_present_flag
            trailing()
        }.bytes())
        // Frames are a fixed 30 per second, rounded up, and the last delta takes what is left. For
        // 1010 ms there are 31 frames and 30300 ticks, so 30 deltas of 1000 and a last delta of
        // 300.
        val frames = ((ms * FPS + 999) / 1000).toInt()
        val total = ms * VIDEO_SCALE / 1000
        val step = VIDEO_SCALE / FPS
        val deltas = List(frames) { if (it < frames - 1) step else (total - step.toLong() * (frames - 1)).toInt() }
        val samples = List(frames) { index ->
            sample(if (index == 0) idr(columns, rows, width, height) else skipped(index, macroblocks))
        }
        val avcC = box("avcC", bytes(1, 66, 0xC0, level, 0xFF, 0xE1), u16(sps.size), sps, bytes(1), u16(pps.size), pps)
        val entry = box(
            "avc1", ByteArray(6), u16(1), ByteArray(16), u16(width), u16(height),
            u32(0x480000), u32(0x480000), u32(0), u16(1), ByteArray(32), u16(0x18), u16(0xFFFF), avcC
        )
        return Track("vide", VIDEO_SCALE, total, deltas, samples, entry, width, height, true)
    }

    private fun idr(columns: Int, rows: Int, width: Int, height: Int) = nal(0x65, Bits().apply {
        ue(0); ue(7); ue(0) // first_mb_in_slice, slice_type I, pic_parameter_set_id
        bits(0, 8) // frame_num
        ue(0) // idr_pic_id
        bit(0); bit(0) // no_output_of_prior_pics_flag, long_term_reference_flag
        se(0) // slice_qp_delta
        ue(1) // deblocking off
        for (row in 0 until rows) for (column in 0 until columns) {
            ue(25) // mb_type I_PCM
            align()
            for (y in 0 until 16) for (x in 0 until 16) {
                byte(16 + (column * 16 + x + row * 16 + y) * 219 / (width + height + 32))
            }
            for (y in 0 until 8) for (x in 0 until 8) byte(64 + (column * 8 + x) * 128 / (width / 2 + 8))
            for (y in 0 until 8) for (x in 0 until 8) byte(64 + (row * 8 + y) * 128 / (height / 2 + 8))
        }
        trailing()
    }.bytes())

    private fun skipped(index: Int, macroblocks: Int) = nal(0x41, Bits().apply {
        ue(0); ue(5); ue(0) // first_mb_in_slice, slice_type P, pic_parameter_set_id
        bits(index and 0xFF, 8) // frame_num
        bit(0); bit(0) // num_ref_idx_active_override_flag, ref_pic_list_modification_flag_l0
        bit(0) // adaptive_ref_pic_marking_mode_flag
        se(0); ue(1) // slice_qp_delta, deblocking off
        ue(macroblocks) // mb_skip_run: the whole frame repeats the previous one
        trailing()
    }.bytes())

    private fun audio(ms: Long, voiced: (Long) -> Boolean): Track {
        val total = ms * RATE / 1000
        // Each AAC frame holds 1024 samples. For 1000 ms that is 44100 samples in 44 frames, with
        // a last delta of 44100 - 43 × 1024 = 68.
        val frames = ((total + 1023) / 1024).toInt().coerceAtLeast(1)
        val deltas = List(frames) { if (it < frames - 1) 1024 else (total - 1024L * (frames - 1)).toInt().coerceAtLeast(1) }
        val decoderConfig = bytes(0x40, 0x15, 0, 6, 0) + u32(96_000) + u32(96_000) + descriptor(0x05, AAC_CONFIG)
        val esds = full("esds", 0, descriptor(0x03, u16(1) + bytes(0) + descriptor(0x04, decoderConfig) + descriptor(0x06, bytes(2))))
        val entry = box("mp4a", ByteArray(6), u16(1), ByteArray(8), u16(1), u16(16), u16(0), u16(0), u32(RATE shl 16), esds)
        return Track("soun", RATE, deltas.sumOf { it.toLong() }, deltas, List(frames) { if (voiced(it * 1024L * 1000 / RATE)) VOICED_AAC else SILENT_AAC }, entry, 0, 0, false)
    }

    private fun moov(ms: Long, tracks: List<Track>): ByteArray {
        val mvhd = full(
            "mvhd", 0, u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), u16(0x100), ByteArray(10),
            MATRIX, ByteArray(24), u32(tracks.size + 1)
        )
        return box("moov", mvhd, *tracks.mapIndexed { index, track -> trak(index + 1, ms, track) }.toTypedArray())
    }

    private fun trak(id: Int, ms: Long, t: Track): ByteArray {
        val sound = t.handler == "soun"
        val tkhd = full(
            "tkhd", 3, u32(0), u32(0), u32(id), u32(0), u32(ms), ByteArray(8), u16(0), u16(0),
            u16(if (sound) 0x100 else 0), u16(0), MATRIX, u32(t.width shl 16), u32(t.height shl 16)
        )
        val mdhd = full("mdhd", 0, u32(0), u32(0), u32(t.scale), u32(t.mediaDuration), u16(0x55C4), u16(0))
        val hdlr = full("hdlr", 0, u32(0), ascii(t.handler), ByteArray(12), ascii(if (sound) "SoundHandler" else "VideoHandler"), ByteArray(1))
        val runs = mutableListOf<Pair<Int, Int>>()
        for (delta in t.deltas) {
            if (runs.lastOrNull()?.second == delta) runs[runs.size - 1] = runs.last().first + 1 to delta else runs += 1 to delta
        }
        val stbl = box(
            "stbl",
            full("stsd", 0, u32(1), t.entry),
            full("stts", 0, u32(runs.size), *runs.map { u32(it.first) + u32(it.second) }.toTypedArray()),
            if (t.syncFirstOnly) full("stss", 0, u32(1), u32(1)) else ByteArray(0),
            full("stsc", 0, u32(1), u32(1), u32(t.samples.size), u32(1)),
            full("stsz", 0, u32(0), u32(t.samples.size), *t.samples.map { u32(it.size) }.toTypedArray()),
            full("stco", 0, u32(1), u32(t.offset))
        )
        val header = if (sound) full("smhd", 0, ByteArray(4)) else full("vmhd", 1, ByteArray(8))
        val dinf = box("dinf", full("dref", 0, u32(1), full("url ", 1)))
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", header, dinf, stbl)))
    }

    /** Exp-Golomb and fixed-width bits, most significant first. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun bit(value: Int) {
            current = (current shl 1) or (value and 1)
            if (++count == 8) { out.write(current); current = 0; count = 0 }
        }
        fun bits(value: Int, width: Int) { for (shift in width - 1 downTo 0) bit(value ushr shift) }
        fun byte(value: Int) = bits(value, 8)
        fun ue(value: Int) {
            val coded = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(coded)
            bits(0, length - 1)
            bits(coded, length)
        }
        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)
        fun align() { while (count != 0) bit(0) }
        fun trailing() { bit(1); align() }
        fun bytes(): ByteArray = out.toByteArray()
    }

    /** A NAL unit: header byte, then the payload with emulation-prevention bytes. */
    private fun nal(header: Int, payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(payload.size + 16)
        out.write(header)
        var zeros = 0
        for (byte in payload) {
            val value = byte.toInt() and 0xFF
            if (zeros >= 2 && value <= 3) { out.write(3); zeros = 0 }
            out.write(value)
            zeros = if (value == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun sample(nal: ByteArray) = u32(nal.size) + nal
    private fun descriptor(tag: Int, body: ByteArray) = bytes(tag, body.size) + body
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(u32(8 + parts.sumOf { it.size }))
        out.write(ascii(type))
        parts.forEach(out::write)
        return out.toByteArray()
    }
    private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, u32(flags), *parts)
    private fun ascii(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    private fun u16(value: Int) = bytes(value ushr 8 and 0xFF, value and 0xFF)
    private fun u32(value: Int) = bytes(value ushr 24 and 0xFF, value ushr 16 and 0xFF, value ushr 8 and 0xFF, value and 0xFF)
    private fun u32(value: Long): ByteArray {
        require(value in 0..0xFFFFFFFFL) { "Too large for an MP4 field: $value" }
        return u32(value.toInt())
    }
}
