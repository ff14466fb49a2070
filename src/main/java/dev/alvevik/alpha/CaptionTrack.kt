/*
 * Holds timed caption cues parsed from a JSON array and looks up the text shown at a playback
 * position. parse() keeps at most 2048 entries, and if any entry is malformed, out of order,
 * overlapping or blank, it yields an empty track instead of throwing.
 */
package dev.alvevik.alpha

import org.json.JSONArray

class CaptionTrack private constructor(private val cues: List<Cue>) {
    private data class Cue(val start: Long, val end: Long, val text: String)

    val isEmpty get() = cues.isEmpty()
    val openingLine get() = cues.firstOrNull()?.text?.lineSequence()?.firstOrNull().orEmpty()
    val transcript by lazy { cues.joinToString(" ") { it.text } }
    /**
     * Wraps time by the last cue's end: with an end of 10000 and 25000 ms elapsed, it looks up
     * position 5000.
     */
    fun loopAt(elapsedMs: Long) = cues.lastOrNull()?.let { at(elapsedMs % it.end) }.orEmpty()
    fun at(positionMs: Long) = cues.firstOrNull { positionMs in it.start until it.end }?.text.orEmpty()

    companion object {
        fun parse(json: String) = CaptionTrack(runCatching {
            val array = JSONArray(json)
            (0 until minOf(array.length(), 2048)).map { index ->
                val item = array.getJSONObject(index)
                Cue(item.getLong("startMs"), item.getLong("endMs"), item.getString("text").trim())
            }.also { cues ->
                var previousEnd = 0L
                cues.forEach { cue ->
                    require(cue.start >= previousEnd && cue.end > cue.start && cue.text.isNotBlank())
                    previousEnd = cue.end
                }
            }
        }.getOrDefault(emptyList()))
    }
}
