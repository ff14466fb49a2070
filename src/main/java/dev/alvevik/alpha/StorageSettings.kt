/*
 * Builds a media-cache settings screen inside the supplied layout. It has a usage card with a text
 * summary and a horizontal meter, two slider cards for the size limit and the retention days, and
 * an action card with save and clear buttons. The usage text reads "Calculating…" until showUsage
 * reports a byte count or null. refreshUsage redraws the text and the meter from that count and
 * the current limit, so moving the size slider rescales the meter. The sliders and buttons are
 * collected so setBusy can disable them together, and saving and clearing are handed to the
 * callbacks.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

internal class StorageSettings(
    private val context: Context,
    private val body: LinearLayout,
    initialMb: Int,
    initialDays: Int,
    onSave: (maximumMb: Int, retentionDays: Int) -> Unit,
    onClear: () -> Unit,
) {
    /**
     * The limit is clamped to 16–1024 MiB, so the meter's divisor is never zero; for example, 0
     * becomes 16 and 5000 becomes 1024.
     */
    private var selectedMb = initialMb.coerceIn(16, 1024)
    private var selectedDays = initialDays.coerceIn(1, 30)
    private var usedBytes: Long? = null
    /**
     * This flag separates "no report yet" from "reported as null". usedBytes alone cannot tell
     * these apart, because both cases leave it null.
     */
    private var usageLoaded = false

    private val usage = label("Calculating…", size = 24f)
    private val usageDetail = label("", size = 14f, color = AlvevikPalette.secondaryText)
    /**
     * A maximum of 1000 gives the meter per-mille resolution. It is hidden from accessibility
     * because the usage text already carries the same figure.
     */
    private val meter = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 1000
        progressTintList = ColorStateList.valueOf(AlvevikPalette.accent)
        progressBackgroundTintList = ColorStateList.valueOf(AlvevikPalette.controlBorder)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val selectors = mutableListOf<SeekBar>()
    private val actions = mutableListOf<TextView>()

    init {
        AlvevikSurfaces.prepareBody(body)
        card().also { view ->
            AlvevikSurfaces.heading(view, "Media cache")
            view.addView(usage)
            view.addView(usageDetail)
            val meterParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(12)).apply {
                topMargin = dp(8)
                bottomMargin = dp(12)
            }
            view.addView(meter, meterParams)
            view.addView(label(
                "Downloaded media is kept temporarily on this device. Clearing the cache does not delete messages.",
                size = 14f,
                color = AlvevikPalette.secondaryText,
            ))
            body.addView(view, rowParams())
        }
        // Only the size slider triggers refreshUsage, because the meter's capacity depends on
        // selectedMb; the retention days affect nothing on screen.
        selector(
            title = "Maximum cache size",
            common = listOf(16, 32, 64, 128, 256, 512, 1024),
            initial = selectedMb,
            format = { value -> "$value MiB" },
            changed = { value ->
                selectedMb = value
                refreshUsage()
            },
        )
        selector(
            title = "Keep media",
            common = listOf(1, 3, 7, 14, 30),
            initial = selectedDays,
            format = { value -> if (value == 1) "1 day" else "$value days" },
            changed = { value -> selectedDays = value },
        )
        AlvevikSurfaces.card(body, "Actions").also { column ->
            actions += AlvevikSurfaces.action(column, "Save settings", "check", primary = true) {
                onSave(selectedMb, selectedDays)
            }
            actions += AlvevikSurfaces.action(column, "Clear cache", "delete", destructive = true, onClick = onClear)
        }
        // The first render runs after every view exists, so it shows "Calculating…", the clamped
        // limit and an empty meter.
        refreshUsage()
    }

    /**
     * A null value marks usage as unavailable rather than still loading. The meter then stays at
     * 0.
     */
    fun showUsage(bytes: Long?) {
        usedBytes = bytes
        usageLoaded = true
        refreshUsage()
    }

    /**
     * Sliders are only disabled, while action buttons are also dimmed to 55% opacity.
     */
    fun setBusy(busy: Boolean) {
        selectors.forEach { it.isEnabled = !busy }
        actions.forEach { action ->
            action.isEnabled = !busy
            action.alpha = if (busy) 0.55f else 1f
        }
    }

    /**
     * For example, 48 MiB used under a 64 MiB limit gives 50331648·1000/67108864 = 750. Usage
     * above the limit is clamped to a full meter of 1000.
     */
    private fun refreshUsage() {
        usage.text = when {
            !usageLoaded -> "Calculating…"
            // The !! is needed because Kotlin cannot smart-cast a mutable property after the null
            // check.
            usedBytes != null -> "${Formatter.formatFileSize(context, usedBytes!!)} used"
            else -> "Usage unavailable"
        }
        usageDetail.text = "Cache limit · $selectedMb MiB"
        // Meter runs from 0 to 1000 relative to the selected cache limit.
        meter.progress = usedBytes?.let { bytes ->
            val capacity = selectedMb.toLong() * 1024L * 1024L
            ((bytes * 1000L) / capacity).coerceIn(0L, 1000L).toInt()
        } ?: 0
    }

    private fun selector(
        title: String,
        common: List<Int>,
        initial: Int,
        format: (Int) -> String,
        changed: (Int) -> Unit,
    ) {
        // The initial value is merged in, so a saved non-standard value gets its own stop. For
        // example, 100 produces 16, 32, 64, 100, 128, 256, 512, 1024.
        val values = (common + initial).distinct().sorted()
        val value = label(format(initial), size = 20f, color = AlvevikPalette.accent)
        val seek = SeekBar(context).apply {
            // The slider's progress is an index into values, not the value itself, so the stops
            // are evenly spaced regardless of their sizes.
            max = values.lastIndex
            // This is set before the listener is attached, so the initial position does not call
            // changed.
            progress = values.indexOf(initial)
            minimumHeight = dp(48)
            thumbTintList = ColorStateList.valueOf(AlvevikPalette.accent)
            progressTintList = ColorStateList.valueOf(AlvevikPalette.accent)
            progressBackgroundTintList = ColorStateList.valueOf(AlvevikPalette.controlBorder)
            contentDescription = "$title, ${format(initial)}"
            tag = title
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // The listener ignores fromUser, so any progress change updates the label, the
                // description and the callback.
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    val selected = values[progress]
                    value.text = format(selected)
                    bar.contentDescription = "$title, ${format(selected)}"
                    changed(selected)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        selectors += seek
        card().also { view ->
            AlvevikSurfaces.heading(view, title)
            view.addView(value)
            view.addView(seek, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
            // The smallest and largest stops sit beneath the slider, each taking half the width,
            // with the largest aligned to the end.
            val labels = LinearLayout(view.context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(label(format(values.first()), size = 12f, color = AlvevikPalette.secondaryText), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(label(format(values.last()), size = 12f, color = AlvevikPalette.secondaryText).apply {
                    gravity = Gravity.END
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }
            view.addView(labels)
            body.addView(view, rowParams())
        }
    }

    /**
     * This converts dp to pixels, rounded to the nearest pixel; for example, 3 dp at density 1.5
     * gives 4.5 + 0.5, which is 5 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun rowParams() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }

    private fun card() = AlvevikSurfaces.cardView(context)
    private fun label(value: String, size: Float = 16f, color: Int = AlvevikPalette.text) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, dp(3), 0, dp(3))
        }
}
