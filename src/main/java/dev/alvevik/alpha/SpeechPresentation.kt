/*
 * Turns Markdown-style text into plain text for speech: links and images keep their label or alt
 * text, heading, quote and list markers and code fences go, emphasis is unwrapped, spaces collapse
 * and blank runs shrink.
 */
package dev.alvevik.alpha

object SpeechPresentation {
    fun plain(value: String): String =
        value
            .replace(Regex("!\\[([^]]*)]\\([^\\n)]*\\)"), "$1") // Keep only the image alt text.
            .replace(Regex("\\[([^]]+)]\\([^\\n)]*\\)"), "$1") // Keep only the link label.
            .replace(Regex("(?m)^\\s{0,3}(?:#{1,6}\\s+|>\\s*|[-*+]\\s+)"), "")
            .replace(Regex("(?m)^\\s*```[^\\n]*$"), "")
            .let { text ->
                listOf("**", "__", "~~", "`", "*", "_").fold(text) { current, marker ->
                    val escaped = Regex.escape(marker)
                    // Markers touching a letter or digit outside are kept, so snake_case stays
                    // intact; longer markers run first.
                    current.replace(Regex("(?<![\\p{L}\\p{N}])$escaped(?=\\S)(.+?)(?<=\\S)$escaped(?![\\p{L}\\p{N}])"), "$1")
                }
            }
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
}
