package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The Appearance settings page, built into [body] like the other settings pages. Every choice is
 * written through AlvevikPalette's setters into the app's "prototype" preferences (the file the
 * palette loads at start and AfterHoursBackgroundView reads "afterHoursMotion" from), so it holds
 * after a restart. After each change the page recolours the window it sits in through
 * PaletteRefresh and hands the same snapshot to [onChanged], so the host can recolour other roots
 * (window bars, theme, the overview's summary, a running AfterHoursBackgroundView's policy).
 */
class AlvevikAppearance(
    private val context: Context,
    private val body: LinearLayout,
    private val onChanged: (PaletteRefresh) -> Unit = {},
) {
    val palette: AlvevikPalette = AlvevikPalette
    private val prefs: SharedPreferences = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)

    /**
     * One choosable row: its label, an optional colour swatch and whether it is the current
     * choice. All three are read again on every render.
     */
    private class Option(
        val view: TextView,
        val label: () -> String,
        val swatch: (() -> Int)?,
        val selected: () -> Boolean,
    )

    private val options = mutableListOf<Option>()
    private val motionDetail: TextView
    private val motion: Switch
    // Set while render writes the switch, so the programmatic change is not stored as a choice.
    private var rendering = false

    init {
        AlvevikSurfaces.prepareBody(body)

        val base = AlvevikSurfaces.card(body, "Base")
        AlvevikPalette.Base.entries.forEach { value ->
            option(base, { value.label }, null, { palette.base == value }) {
                change { palette.selectBase(prefs, value) }
            }
        }

        val accent = AlvevikSurfaces.card(body, "Accent")
        palette.selectablePresets.forEach { preset ->
            option(
                accent,
                // The copper preset is called "alvevik" under the after-hours base, as in
                // AlvevikPalette.label.
                { if (palette.isAfterHours && preset == AlvevikPalette.Preset.COPPER) "alvevik" else preset.label },
                { palette.readableAccent(preset.accent) },
                { palette.customAccent == null && palette.current == preset },
            ) { change { palette.select(prefs, preset) } }
        }
        option(accent, { "Custom color" }, { palette.customAccent ?: palette.accent }, { palette.customAccent != null }) {
            openEditor(outgoing = false)
        }

        val messages = AlvevikSurfaces.card(body, "Your messages")
        option(messages, { "Match accent" }, null, { palette.outgoingColor == null }) {
            change { palette.selectOutgoing(prefs, null) }
        }
        option(messages, { "Custom bubble color" }, { palette.outgoing }, { palette.outgoingColor != null }) {
            openEditor(outgoing = true)
        }

        val afterHours = AlvevikSurfaces.card(body, "After hours")
        motion = Switch(context).apply {
            text = "Animated background"
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(4), dp(8), dp(4), dp(8))
            background = null
            setOnCheckedChangeListener { _, enabled ->
                if (rendering) return@setOnCheckedChangeListener
                // Written to the same file and key AfterHoursBackgroundView reads. apply() updates
                // the in-memory value at once, so a refreshPolicy in onChanged already sees it.
                change { prefs.edit().putBoolean("afterHoursMotion", enabled).apply() }
            }
        }
        afterHours.addView(motion, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        motionDetail = AlvevikSurfaces.text(afterHours, "", secondary = true)

        val reset = AlvevikSurfaces.card(body, "Reset")
        AlvevikSurfaces.action(
            reset,
            "Reset appearance",
            "refresh",
            "alvevik base, copper accent and animated background",
            destructive = true,
        ) { change { palette.reset(prefs) } }

        render()
    }

    /**
     * Rounds to the nearest pixel, like the other settings pages: 16 dp at density 2.625 is 42 px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + .5f).toInt()

    /**
     * Snapshots the palette, applies the edit, recolours the running window and then this page's
     * own choices (whose swatches must keep their own colours, not the ones PaletteRefresh maps).
     */
    private fun change(edit: () -> Unit) {
        val refresh = PaletteRefresh()
        edit()
        refresh.apply(body.rootView)
        render()
        onChanged(refresh)
    }

    private fun option(
        parent: LinearLayout,
        label: () -> String,
        swatch: (() -> Int)?,
        selected: () -> Boolean,
        onClick: () -> Unit,
    ) {
        val view = TextView(context).apply {
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(4), dp(7), dp(8), dp(7))
            compoundDrawablePadding = dp(12)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3) })
        options += Option(view, label, swatch, selected)
    }

    /**
     * Brings every choice in line with the palette: labels, swatches, selection marks, the motion
     * switch. Runs at start and after each change.
     */
    private fun render() {
        options.forEach { option ->
            val view = option.view
            val label = option.label()
            val selected = option.selected()
            view.text = label
            view.setTextColor(palette.text)
            view.isSelected = selected
            view.contentDescription = if (selected) "$label, selected" else label
            view.background = RippleDrawable(
                ColorStateList.valueOf(palette.pressed),
                AlvevikSurfaces.shape(context, if (selected) palette.selection else Color.TRANSPARENT, 12),
                AlvevikSurfaces.shape(context, Color.WHITE, 12),
            )
            val swatch = option.swatch?.let { color ->
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color())
                    setStroke(dp(1), palette.controlBorder)
                    setBounds(0, 0, dp(24), dp(24))
                }
            }
            // The mark draws a 16 dp check from its bounds' top-left; an unselected mark draws
            // nothing but keeps the label's width the same.
            val mark = AlvevikAppearanceSelectionMark(selected, this, view).apply { setBounds(0, 0, dp(16), dp(16)) }
            view.setCompoundDrawablesRelative(swatch, null, mark, null)
        }

        rendering = true
        motion.isChecked = prefs.getBoolean("afterHoursMotion", true)
        rendering = false
        motion.isEnabled = palette.isAfterHours
        motion.setTextColor(if (palette.isAfterHours) palette.text else palette.secondaryText)
        motion.thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(palette.accent, palette.secondaryText),
        )
        motion.trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(palette.selection, palette.controlBorder),
        )
        motionDetail.text = if (palette.isAfterHours) {
            "The aurora behind the chat list and sign-in moves slowly. It stays still with reduced motion or battery saver."
        } else {
            "Available with the alvevik base."
        }
    }

    /**
     * A sheet with live previews, the colour wheel (hue and saturation) and a brightness bar. The
     * colour is stored only on Apply: as the custom accent, or as the outgoing bubble colour.
     */
    private fun openEditor(outgoing: Boolean) {
        val start = if (outgoing) palette.outgoing else palette.customAccent ?: palette.accent
        val hsv = FloatArray(3).also { Color.colorToHSV(start, it) }
        // Holds the colour Apply stores; updatePreview rewrites it from hsv on every change.
        val active = Ref.IntRef().apply { element = start }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), 0, dp(20), dp(16))
        }
        val accentPreview = preview("Accent", 12)
        val inputPreview = preview("Message", 12)
        val incomingPreview = preview("", 10)
        val outgoingPreview = preview("See you at eight", 10)
        content.addView(previewRow(accentPreview, inputPreview))
        content.addView(previewRow(incomingPreview, outgoingPreview).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dp(8)
        })

        val update = AlvevikColorEditorUpdate(
            active, outgoing, hsv, this, accentPreview, outgoingPreview, incomingPreview, inputPreview,
        )
        // The wheel is square; it gives way on short screens so the sheet's actions stay visible.
        val metrics = context.resources.displayMetrics
        val size = minOf(dp(240), (metrics.heightPixels * 0.3f).toInt(), metrics.widthPixels - dp(40))
        content.addView(
            AlvevikColorWheel(context, hsv, update),
            LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(12)
            },
        )

        content.addView(TextView(context).apply {
            text = "Brightness"
            textSize = 13f
            setTextColor(palette.secondaryText)
            setPadding(0, dp(8), 0, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        val brightness = SeekBar(context).apply {
            max = 100
            // Set before the listener, so opening the editor does not round the stored value.
            progress = (hsv[2] * 100).toInt()
            minimumHeight = dp(48)
            contentDescription = "Brightness"
            thumbTintList = ColorStateList.valueOf(palette.accent)
            progressTintList = ColorStateList.valueOf(palette.accent)
            progressBackgroundTintList = ColorStateList.valueOf(palette.controlBorder)
            setOnSeekBarChangeListener(AlvevikSeekBarListener(
                hsv, active, outgoing, this@AlvevikAppearance,
                accentPreview, outgoingPreview, incomingPreview, inputPreview,
            ))
        }
        content.addView(brightness, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))

        // Nothing in the sheet scrolls, so a downward drag outside the wheel may close it; the
        // wheel keeps its own drags.
        val sheet = AlvevikSheet(
            context,
            content,
            if (outgoing) "Your message color" else "Accent color",
            scrollTarget = AlvevikAppearanceNullAction(),
        )
        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                AlvevikSurfaces.button(context, "Cancel") { sheet.dismiss() },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) },
            )
            addView(
                AlvevikSurfaces.button(context, "Apply", primary = true) {
                    val color = active.element
                    sheet.dismiss()
                    change {
                        if (outgoing) palette.selectOutgoing(prefs, color) else palette.selectCustom(prefs, color)
                    }
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
        }
        content.addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        update()
        sheet.show()
    }

    private fun preview(value: String, padding: Int): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(44)
        setPadding(dp(padding + 2), dp(padding), dp(padding + 2), dp(padding))
    }

    private fun previewRow(first: View, second: View): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        addView(first, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        addView(second, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    companion object {
        /**
         * Reads the edited colour from [hsv] into [active] and paints the four previews with it.
         * An accent is fitted for contrast (readableAccent) as selectCustom will store it; an
         * outgoing colour is stored as picked. The previews show the colour where it would land:
         * the accent on a button and a focused field and on a sender's name, the outgoing colour
         * on the user's own bubble (which follows the accent unless it has its own colour).
         */
        fun updatePreview(
            active: Ref.IntRef,
            outgoing: Boolean,
            hsv: FloatArray,
            owner: AlvevikAppearance,
            accentPreview: TextView,
            outgoingPreview: TextView,
            incomingPreview: TextView,
            inputPreview: TextView,
        ) {
            val palette = owner.palette
            val picked = Color.HSVToColor(hsv)
            active.element = if (outgoing) picked else palette.readableAccent(picked)
            val accent = if (outgoing) palette.accent else active.element
            val bubble = if (outgoing) active.element else palette.outgoingColor ?: palette.customOutgoing(accent)
            val context = accentPreview.context

            accentPreview.background = AlvevikSurfaces.shape(context, accent, 12)
            accentPreview.setTextColor(palette.foreground(accent))
            accentPreview.contentDescription = "Accent ${hex(accent)}"

            inputPreview.background = AlvevikSurfaces.shape(context, palette.field, 14).apply {
                setStroke(owner.dp(2), accent)
            }
            inputPreview.setTextColor(palette.hint)

            incomingPreview.background = AlvevikSurfaces.shape(context, palette.raised, 16)
            incomingPreview.setTextColor(palette.text)
            incomingPreview.text = SpannableStringBuilder().apply {
                append("Alex")
                setSpan(ForegroundColorSpan(accent), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append("\nDinner tonight?")
            }

            outgoingPreview.background = AlvevikSurfaces.shape(context, bubble, 16)
            outgoingPreview.setTextColor(palette.foreground(bubble))
            outgoingPreview.contentDescription = "Your message ${hex(bubble)}"
        }

        private fun hex(color: Int): String = String.format(Locale.ROOT, "#%06X", color and 0xFFFFFF)
    }
}
