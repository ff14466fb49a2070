/*
 * Splits caption text into pages of a fixed number of laid-out lines and returns the page matching
 * playback progress. The layout is rebuilt only when text, usable width, text size or line count
 * changes; otherwise the cached pages are reused.
 */
package dev.alvevik.alpha

import android.text.StaticLayout
import android.widget.TextView

class SpeechCaptionPages {
    private var lastText = ""
    private var lastWidth = 0
    private var lastSize = 0f
    private var lastLines = 0
    private var pages: List<String> = emptyList()

    fun at(text: String, view: TextView, lines: Int, position: Long, duration: Long): String {
        val width = view.width - view.paddingLeft - view.paddingRight
        // Blank text or an unmeasured view (width 0 before layout) returns the text unpaged.
        if (text.isBlank() || width <= 0) return text
        if (text != lastText || width != lastWidth || view.paint.textSize != lastSize || lines != lastLines) {
            lastText = text
            lastWidth = width
            lastSize = view.paint.textSize
            lastLines = lines
            val measured = StaticLayout.Builder.obtain(text, 0, text.length, view.paint, width)
                .setBreakStrategy(view.breakStrategy)
                .setHyphenationFrequency(view.hyphenationFrequency)
                .build()
            pages = (0 until measured.lineCount step lines).map { start ->
                val end = measured.getLineEnd(minOf(start + lines - 1, measured.lineCount - 1))
                text.substring(measured.getLineStart(start), end).trim()
            }
        }
        // Progress maps proportionally: 5 pages at position 45 of 100 gives index 2; zero duration
        // shows the first page.
        val index = if (duration > 0) {
            ((position.coerceAtLeast(0).toDouble() / duration) * pages.size)
                .toInt()
                .coerceIn(0, pages.lastIndex.coerceAtLeast(0))
        } else 0
        return pages.getOrNull(index).orEmpty()
    }
}
