/*
 * Builds a scrubber label for a timestamp whose detail (time, day, month, year) follows both
 * scroll speed and the span of timestamps shown over the last second. Calls within 100 ms of the
 * last computed label return the cached text. Otherwise a sample is recorded, a target detail is
 * chosen, and the shown detail moves to it only after the target has held for 200 ms when
 * coarsening or 400 ms when refining. Calling reset clears samples and timers and returns to TIME.
 */
package dev.alvevik.alpha

import android.os.SystemClock
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class JogTimePresentation {
    enum class Detail {
        TIME, DAY, MONTH, YEAR
    }

    /** One label request: when it was made and which timestamp it showed. */
    private data class Sample(val elapsed: Long, val timestamp: Long)

    private val samples = ArrayDeque<Sample>()
    var detail = Detail.TIME
        private set
    private var candidate = Detail.TIME
    private var candidateSince = 0L
    /**
     * Long.MIN_VALUE marks that no label has been computed yet.
     */
    private var updatedAt = Long.MIN_VALUE
    private var cachedLabel = ""

    fun reset() {
        samples.clear()
        detail = Detail.TIME
        candidate = Detail.TIME
        candidateSince = 0L
        updatedAt = Long.MIN_VALUE
        cachedLabel = ""
    }

    fun label(
        timestampMs: Long,
        viewportSpeed: Float,
        neutral: Boolean = false,
        elapsedMs: Long = SystemClock.elapsedRealtime(),
        wallTimeMs: Long = System.currentTimeMillis(),
    ): String {
        if (timestampMs <= 0L) return ""
        // The cache is skipped when neutral and detail is not TIME, so the label snaps back at
        // once.
        if (updatedAt != Long.MIN_VALUE && elapsedMs - updatedAt < MAX_UPDATE_MS && (!neutral || detail == Detail.TIME)) return cachedLabel
        updatedAt = elapsedMs
        samples += Sample(elapsedMs, timestampMs)
        // Only samples from the last second count toward the span.
        while (samples.isNotEmpty() && samples.first().elapsed < elapsedMs - SAMPLE_MS) samples.removeFirst()
        // A single sample gives span 0, which maps to TIME.
        val trailingSpan = if (samples.size <= 1) 0L else samples.maxOf(Sample::timestamp) - samples.minOf(Sample::timestamp)
        val fromVelocity = when {
            abs(viewportSpeed) < 1f -> Detail.TIME
            abs(viewportSpeed) < 3f -> Detail.DAY
            abs(viewportSpeed) < 7f -> Detail.MONTH
            else -> Detail.YEAR
        }
        val fromSpan = when {
            trailingSpan < MS_PER_DAY -> Detail.TIME
            trailingSpan < MS_PER_MONTH -> Detail.DAY
            trailingSpan < MS_PER_YEAR -> Detail.MONTH
            else -> Detail.YEAR
        }
        // The finer of the two wins: speed 8 (YEAR) with a 3-day span (DAY) gives DAY.
        val target = if (neutral) Detail.TIME else Detail.entries[minOf(fromVelocity.ordinal, fromSpan.ordinal)]
        if (neutral) {
            detail = Detail.TIME
            candidate = Detail.TIME
            candidateSince = elapsedMs
        } else if (target == detail) {
            candidate = target
            candidateSince = elapsedMs
        } else {
            // A changed target restarts the timer, so targets that keep alternating never switch
            // the detail.
            if (target != candidate) {
                candidate = target
                candidateSince = elapsedMs
            }
            // A higher ordinal is coarser, so moving to a coarser detail waits 200 ms and moving
            // back to a finer one waits 400 ms.
            val delay = if (target.ordinal > detail.ordinal) DISCLOSE_DELAY_MS else COLLAPSE_DELAY_MS
            if (elapsedMs - candidateSince >= delay) detail = target
        }
        val date = Date(timestampMs)
        cachedLabel = when (detail) {
            Detail.TIME -> fine(date, wallTimeMs - timestampMs)
            Detail.DAY -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
            Detail.MONTH -> SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(date)
            Detail.YEAR -> SimpleDateFormat("yyyy", Locale.getDefault()).format(date)
        }
        return cachedLabel
    }

    private fun fine(date: Date, age: Long): String {
        val clock = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        // An age of 90,000 ms gives "1 min ago"; a negative age (future timestamp) or one of a day
        // or more falls to the full date and time.
        return when (age) {
            in 0..<60_000L -> "Just now \u00b7 $clock"
            in 60_000..<3_600_000L -> "${age / 60_000} min ago \u00b7 $clock"
            in 3_600_000..<MS_PER_DAY -> "${age / 3_600_000} h ago \u00b7 $clock"
            else -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
        }
    }

    private companion object {
        const val MS_PER_DAY = 86_400_000L
        /**
         * A 28-day month means a 30-day span already counts as MONTH.
         */
        const val MS_PER_MONTH = 28 * MS_PER_DAY
        const val MS_PER_YEAR = 365 * MS_PER_DAY
        const val SAMPLE_MS = 1_000L
        const val MAX_UPDATE_MS = 100L
        const val DISCLOSE_DELAY_MS = 200L
        const val COLLAPSE_DELAY_MS = 400L
    }
}
