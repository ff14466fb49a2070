/*
 * Builds the app's themed Android views in code: cards, headings, text, tappable rows, input
 * fields, buttons and a back-button header. Each builder that colors a view from AlvevikPalette
 * registers a recolor function in a weak view map through bindPalette, which applies it at once.
 * refreshPalette runs the stored function again later, so the palette's current values are
 * re-read. The text, heading, card, action and field builders attach the new view to the given
 * parent. cardView, button and header return their view unattached. Every size goes through dp, so
 * the layout scales with screen density.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import java.util.WeakHashMap

object AlvevikSurfaces {
    /**
     * Keys are held weakly, so an entry does not keep its view alive. Each view has at most one
     * updater, and a later bindPalette call for the same view replaces the earlier one.
     */
    private val paletteBindings = WeakHashMap<View, (View) -> Unit>()

    /**
     * Runs update immediately so a view is colored as soon as it is built, not only on the next
     * refresh.
     */
    fun bindPalette(view: View, update: (View) -> Unit) {
        paletteBindings[view] = update
        update(view)
    }

    /**
     * Returns false for a view that was never bound, so callers can tell bound views from plain
     * ones.
     */
    fun refreshPalette(view: View): Boolean {
        val update = paletteBindings[view] ?: return false
        update(view)
        return true
    }

    /**
     * Rebuilds both state backgrounds from the current palette on every refresh, so they never
     * keep old colors.
     */
    private fun fieldPalette(view: View) {
        val field = view as EditText
        val context = field.context
        field.setTextColor(AlvevikPalette.text)
        field.setHintTextColor(AlvevikPalette.hint)
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it must come after the focused entry or focus would never show.
        field.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), fieldSurface(context, true))
            addState(intArrayOf(), fieldSurface(context, false))
        }
        // Makes the new drawable pick up the field's current focus state right away instead of
        // waiting for the next state change.
        field.refreshDrawableState()
    }

    private fun fieldSurface(context: Context, focus: Boolean): GradientDrawable {
        return shape(context, AlvevikPalette.field, 14).apply {
            // A focused field gets a 2dp accent stroke and an unfocused one gets a 1dp
            // control-border stroke, both on a 14dp-radius field-colored shape.
            setStroke(
                dp(context, if (focus) 2 else 1),
                if (focus) AlvevikPalette.accent else AlvevikPalette.controlBorder
            )
        }
    }

    /**
     * Rounds to the nearest pixel by adding .5 before truncating. At density 2.625, 14dp gives
     * 36.75 + .5 = 37.25, so 37px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + .5f).toInt()

    fun shape(context: Context, color: Int, radius: Int = 18): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(context, radius).toFloat()
        }

    /**
     * Entries are checked in order, so a disabled view shows the dimmed shape even while it has
     * focus.
     */
    fun interactive(context: Context, fill: Int, radius: Int = 12): StateListDrawable =
        StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                shape(context, fill, radius).apply { alpha = 115 }
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                shape(context, fill, radius).apply {
                    // On an accent fill the focus ring uses accentText, so the ring stays visible
                    // instead of matching the fill.
                    setStroke(
                        dp(context, 2),
                        if (fill == AlvevikPalette.accent) AlvevikPalette.accentText else AlvevikPalette.accent
                    )
                }
            )
            addState(intArrayOf(), shape(context, fill, radius))
        }

    fun prepareBody(body: LinearLayout) {
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(
            dp(body.context, 16),
            dp(body.context, 12),
            dp(body.context, 16),
            dp(body.context, 20)
        )
    }

    /**
     * The panel background is rebuilt on each refresh. It gets a 1dp divider stroke only while
     * AlvevikPalette.isAfterHours is true.
     */
    fun cardView(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        bindPalette(this) {
            it.background = shape(it.context, AlvevikPalette.panel).apply {
                if (AlvevikPalette.isAfterHours) {
                    setStroke(dp(it.context, 1), AlvevikPalette.divider)
                }
            }
        }
        // Clips children to the background's outline, which here is the rounded GradientDrawable.
        clipToOutline = true
    }

    fun card(parent: LinearLayout, title: String? = null): LinearLayout {
        val context = parent.context
        return cardView(context).also {
            parent.addView(
                it,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(parent.context, 12) }
            )
            // The heading is added after the card is attached, so it becomes the card's first
            // child.
            title?.let { text -> heading(it, text) }
        }
    }

    /**
     * text() has already added the view and bound its palette. Binding the same view again
     * replaces that updater with the heading color rule.
     */
    fun heading(parent: LinearLayout, value: String): TextView = text(parent, value).apply {
        textSize = 15f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        bindPalette(this) {
            (it as TextView).setTextColor(
                if (AlvevikPalette.isAfterHours) AlvevikPalette.text
                else AlvevikPalette.accent
            )
        }
        ViewCompat.setAccessibilityHeading(this, true)
    }

    fun text(
        parent: LinearLayout,
        value: String,
        secondary: Boolean = false
    ): TextView = TextView(parent.context).apply {
        text = value
        textSize = if (secondary) 13f else 16f
        bindPalette(this) {
            (it as TextView).setTextColor(
                if (secondary) AlvevikPalette.secondaryText else AlvevikPalette.text
            )
        }
        setPadding(0, dp(context, 6), 0, dp(context, 6))
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Returns the title rather than the row, because enabling or disabling the title is how
     * callers switch the whole row.
     */
    fun action(
        parent: LinearLayout,
        label: String,
        icon: String? = null,
        detail: String = "",
        primary: Boolean = false,
        destructive: Boolean = false,
        onClick: () -> Unit
    ): TextView {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 48)
            setPadding(dp(context, 4), dp(context, 7), dp(context, 4), dp(context, 7))
            bindPalette(this) {
                val ctx = it.context
                // The ripple's mask is a 12dp rounded shape, so the pressed ripple stays inside
                // the row's rounded corners. The mask's white color only defines the ripple area.
                it.background = RippleDrawable(
                    ColorStateList.valueOf(AlvevikPalette.pressed),
                    interactive(ctx, if (primary) AlvevikPalette.accent else Color.TRANSPARENT),
                    shape(ctx, Color.WHITE, 12)
                )
            }
        }

        icon?.let {
            AlvevikIconButton(context, it, "", primary).apply {
                // The icon neither takes clicks nor is read by accessibility services, so taps and
                // spoken text both come from the row.
                isClickable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                row.addView(this, LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)))
            }
        }
        val labels = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val title = object : TextView(context) {
            // Enabling or disabling the title also enables and dims the whole row.
            override fun setEnabled(enabled: Boolean) {
                super.setEnabled(enabled)
                (this.parent?.parent as? View)?.let {
                    it.isEnabled = enabled
                    it.alpha = if (enabled) 1f else .45f
                }
            }
        }.apply {
            text = label
            textSize = 16f
            bindPalette(this) {
                (it as TextView).setTextColor(
                    when {
                        destructive -> AlvevikPalette.destructive
                        primary -> AlvevikPalette.accentText
                        else -> AlvevikPalette.text
                    }
                )
            }
        }
        labels.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (detail.isNotBlank()) {
            labels.addView(TextView(context).apply {
                text = detail
                textSize = 13f
                bindPalette(this) {
                    (it as TextView).setTextColor(AlvevikPalette.secondaryText)
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // A width of 0 with weight 1 lets the labels take all the width the icon leaves.
        row.addView(
            labels,
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                if (icon != null) marginStart = dp(context, 6)
            }
        )
        row.isClickable = true
        row.isFocusable = true
        // With detail, a label "Sync" and detail "Daily" are read as "Sync. Daily".
        row.contentDescription = if (detail.isBlank()) label else "$label. $detail"
        // Clicks are ignored while the title is disabled, even if the row somehow still receives
        // them.
        row.setOnClickListener { if (title.isEnabled) onClick() }
        parent.addView(
            row,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(context, 3) }
        )
        return title
    }

    fun field(
        parent: LinearLayout,
        label: String,
        value: String = "",
        multiline: Boolean = false,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        maxLength: Int = 0
    ): EditText {
        val context = parent.context
        // The caption is added before the field, so it sits directly above it in the parent.
        val caption = text(parent, label, true)
        return EditText(context).apply {
            // A fresh id is needed so that labelFor can link the caption to this field for
            // accessibility.
            id = View.generateViewId()
            caption.labelFor = id
            setText(value)
            textSize = 16f
            setTextColor(AlvevikPalette.text)
            setHintTextColor(AlvevikPalette.hint)
            hint = label
            // Inside apply, the bare inputType name refers to the parameter, so this.inputType is
            // used to reach the view's own property. The multiline flag is added only here; the
            // password check below still sees the parameter without it.
            this.inputType = inputType or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
            typeface = Typeface.DEFAULT
            isSingleLine = !multiline
            if (multiline) {
                minLines = 3
                gravity = Gravity.TOP or Gravity.START
            }
            // A maxLength of 0 or less adds no length filter.
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            minimumHeight = dp(context, 48)
            // Clears the theme tint so it does not recolor the custom state background set by
            // fieldPalette.
            backgroundTintList = null
            bindPalette(this, AlvevikSurfaces::fieldPalette)
            // Text password types are found by their variation bits. A numeric password is
            // recognized only when inputType equals exactly the number class plus the password
            // variation.
            val password = inputType and InputType.TYPE_MASK_VARIATION
            if (
                password == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                password == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            ) {
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
            parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    fun button(
        context: Context,
        label: String,
        primary: Boolean = false,
        onClick: () -> Unit
    ): Button = Button(context).apply {
        text = label
        isAllCaps = false
        textSize = 16f
        minHeight = dp(context, 48)
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
        bindPalette(this) {
            (it as Button).apply {
                val ctx = it.context
                // The first matching state wins, so the disabled color must come before the
                // catch-all entry.
                setTextColor(
                    ColorStateList(
                        arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf()
                        ),
                        intArrayOf(
                            AlvevikPalette.secondaryText,
                            if (primary) AlvevikPalette.accentText else AlvevikPalette.text
                        )
                    )
                )
                background = RippleDrawable(
                    ColorStateList.valueOf(AlvevikPalette.pressed),
                    interactive(ctx, if (primary) AlvevikPalette.accent else AlvevikPalette.panel),
                    shape(ctx, Color.WHITE, 12)
                )
            }
        }
        setOnClickListener { onClick() }
    }

    fun header(context: Context, title: String, onBack: () -> Unit): LinearLayout {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 52)
            bindPalette(this) {
                it.setBackgroundColor(AlvevikPalette.header)
            }

            // The back button is a fixed 48dp by 52dp, and the title after it takes the remaining
            // width through its weight of 1.
            addView(
                AlvevikIconButton(context, "back", "Back").apply {
                    setOnClickListener { onBack() }
                },
                LinearLayout.LayoutParams(dp(context, 48), dp(context, 52))
            )

            addView(TextView(context).apply {
                text = title
                textSize = 20f
                bindPalette(this) {
                    (it as TextView).setTextColor(AlvevikPalette.text)
                }
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setPadding(0, dp(context, 10), dp(context, 16), dp(context, 10))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    }
}
