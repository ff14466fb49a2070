/*
 * Shapes how the assistant appears: a checked emoji expression and a profile photo kept within
 * 32,768 bytes. It also decides whether the assistant square pulses and parses a bounded list of
 * message sources from JSON.
 */
package dev.alvevik.alpha

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

import org.json.JSONArray

object AssistantPresentation {
    const val DEFAULT_EXPRESSION = "🙂"

    fun expression(value: String): String {
        // Length is counted in code points, so a surrogate-pair emoji counts once toward the limit
        // of 32.
        val valid = value.isNotBlank() && value.codePointCount(0, value.length) <= 32 &&
            value.none(Char::isISOControl)
        return if (valid) value else DEFAULT_EXPRESSION
    }

    fun photoBytes(jpeg: ByteArray): ByteArray {
        // Photos of 32,768 bytes or less are returned unchanged. Larger ones are re-encoded at
        // falling JPEG quality, the first result that fits is returned, and if none fits an error
        // is thrown.
        if (jpeg.size <= 32_768) return jpeg
        // An image that cannot be decoded throws IllegalStateException here.
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))
        return try {
            listOf(80, 65, 50, 35, 20).firstNotNullOfOrNull { quality ->
                ByteArrayOutputStream().also {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                }.toByteArray().takeIf { it.size <= 32_768 }
            } ?: error("Choose a simpler profile picture")
        } finally {
            bitmap.recycle()
        }
    }

    fun shouldPulse(
        assistantSquare: Boolean,
        playing: Boolean,
        visible: Boolean,
        motionEnabled: Boolean,
    ): Boolean = assistantSquare && playing && visible && motionEnabled

    /**
     * More than 12 items, a blank field or an over-long value makes the whole result empty.
     */
    fun sources(value: String): List<Source> = runCatching {
        val array = JSONArray(value)
        require(array.length() <= 12)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Source(
                item.getString("room"),
                item.getString("sender"),
                item.getString("id"),
            ).also {
                require(it.room.isNotBlank() && it.sender.isNotBlank() && it.id.isNotBlank())
                require(it.room.length <= 1024 && it.sender.length <= 1024 && it.id.length <= 128)
            }
        }
    }.getOrDefault(emptyList())

    data class Source(val room: String, val sender: String, val id: String)
}
