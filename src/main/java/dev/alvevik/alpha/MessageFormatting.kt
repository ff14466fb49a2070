/*
 * Turns message text into styled, clickable text and builds short reply quotes. render runs fixed
 * regex passes in order over one SpannableStringBuilder: markdown links, headings, list bullets,
 * bold, then inline code. Each pass replaces the markup with its content and attaches a span. A
 * final pass links bare http(s) URLs that no earlier link already covers. Any URL gets a clickable
 * span only if it is http or https, has a host and has no user-info part.
 */
package dev.alvevik.alpha

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.view.View
import java.net.URI

internal object MessageFormatting {

    /**
     * Produces "↪ name", with the name trimmed and cut to 64 characters, then a newline and the
     * first non-blank line of the plain excerpt cut to 100 characters. An excerpt with no
     * non-blank line leaves the second line empty.
     */
    fun quote(name: String, excerpt: String): String =
        "↪ ${name.trim().take(64)}\n${SpeechPresentation.plain(excerpt).lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(100)}"

    fun render(value: String): SpannableStringBuilder {
        val text = SpannableStringBuilder(value)
        class LinkSpan(private val url: String) : URLSpan(url) {
            override fun onClick(widget: View) {
                // Any failure to start an activity, for example when no app handles the URL, is
                // swallowed, and the click does nothing.
                runCatching { widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
        fun safeUrl(raw: String): String? = runCatching {
            val uri = URI(raw)
            val scheme = uri.scheme?.lowercase()
            if (scheme in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null) raw else null
        }.getOrNull()
        // Matches are collected from one snapshot and applied from last to first, so each
        // replacement, which changes the text's length, leaves the ranges of the earlier matches
        // still valid.
        fun replaceMatches(regex: Regex, body: (MatchResult) -> Pair<CharSequence, Any?>) {
            regex.findAll(text.toString()).toList().asReversed().forEach { match ->
                val (replacement, span) = body(match)
                val start = match.range.first
                val end = match.range.last + 1
                text.replace(start, end, replacement)
                if (span != null && replacement.isNotEmpty()) {
                    text.setSpan(span, start, start + replacement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        // Reads the captured group from the builder rather than the plain string, so spans set by
        // earlier passes inside it survive. A link inside bold text keeps its link span, for
        // example.
        fun group(match: MatchResult, index: Int): CharSequence =
            text.subSequence(checkNotNull(match.groups[index]).range.first, checkNotNull(match.groups[index]).range.last + 1)

        // The optional "!" makes image syntax behave like a link: only the label is kept. A URL
        // that fails safeUrl leaves the label as plain text with no span.
        replaceMatches(Regex("""!?\[([^]\n]+)]\((https?://[^\s)]+)\)""")) { match ->
            match.groupValues[1] to safeUrl(match.groupValues[2])?.let(::LinkSpan)
        }
        // A heading allows up to three leading spaces and one to six '#'. The marker is removed
        // and the heading text becomes bold.
        replaceMatches(Regex("(?m)^[ \\t]{0,3}#{1,6}\\s+(.+)$")) { group(it, 1) to StyleSpan(Typeface.BOLD) }
        replaceMatches(Regex("(?m)^[ \\t]{0,3}[-*+]\\s+")) { "• " to null }
        // The lookarounds require a non-space right inside both markers, so "** x **" is left as
        // it is. The second alternative handles the "__" form, which is why the group index
        // switches.
        replaceMatches(Regex("""\*\*(?=\S)(.+?)(?<=\S)\*\*|__(?=\S)(.+?)(?<=\S)__""")) { match ->
            group(match, if (match.groups[1] != null) 1 else 2) to StyleSpan(Typeface.BOLD)
        }
        replaceMatches(Regex("`([^`\\n]+)`")) { group(it, 1) to TypefaceSpan("monospace") }
        Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE).findAll(text.toString()).forEach { match ->
            val url = match.value.trimEnd('.', ',', ';', ':', '!', ')', ']')
            val existing = text.getSpans(match.range.first, match.range.first + url.length, URLSpan::class.java)
            if (existing.isEmpty()) safeUrl(url)?.let { text.setSpan(LinkSpan(it), match.range.first, match.range.first + url.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        return text
    }
}
