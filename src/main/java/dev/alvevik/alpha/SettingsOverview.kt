/*
 * Builds a settings overview inside the supplied LinearLayout: a tappable profile header card
 * followed by a card of destination rows, each row forwarding taps to one of the Callbacks. Every
 * TextView, glyph and card surface created here is recorded in a list so that refreshPalette can
 * recolour the whole screen in place. The update methods only replace text; a watcher on each
 * row's summary keeps that row's spoken description current. SettingsGlyph draws the row icons,
 * either by borrowing an AlvevikIconButton or by stroking its own paths on a 24-unit grid.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import java.util.Locale

class SettingsOverview(
    private val context: Context,
    private val body: LinearLayout,
    private val callbacks: Callbacks,
) {
    /**
     * One callback per destination; the profile header and each row invoke theirs on click and do
     * nothing else.
     */
    data class Callbacks(
        val onProfile: () -> Unit,
        val onAppearance: () -> Unit,
        val onNotifications: () -> Unit,
        val onAudioVideo: () -> Unit,
        val onBluetooth: () -> Unit,
        val onStorage: () -> Unit,
        val onAssistants: () -> Unit,
        val onUpdates: () -> Unit,
    )

    /**
     * These lists are declared before avatar and the other views because text() and glyph() append
     * to them while the later property initializers run.
     */
    private val labels = mutableListOf<TextView>()
    private val secondary = mutableListOf<TextView>()
    private val icons = mutableListOf<SettingsGlyph>()
    private val dividers = mutableListOf<View>()
    private val surfaces = mutableListOf<View>()
    /**
     * avatar is created through text(), so it also lands in labels; refreshPalette sets its accent
     * colour after the labels pass so that pass doesn't override it.
     */
    private val avatar = text(23f).apply {
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val profileName = text(20f).apply { setTypeface(typeface, Typeface.BOLD) }
    private val profileAddress = text(14f, secondary = true)
    private val appearanceSummary: TextView
    private val notificationSummary: TextView
    private val storageSummary: TextView
    private val profileHeader = LinearLayout(context)
    /**
     * destinations is both the card that holds every row and a member of surfaces, so it gets the
     * panel background.
     */
    private val destinations = AlvevikSurfaces.cardView(context)

    val updatesSummary: TextView

    /**
     * The order matters: rows must exist before refreshPalette walks destinations, and the summary
     * fields must be assigned before init ends.
     */
    init {
        AlvevikSurfaces.prepareBody(body)
        profileHeader.orientation = LinearLayout.HORIZONTAL
        profileHeader.gravity = Gravity.CENTER_VERTICAL
        profileHeader.setPadding(dp(16), dp(18), dp(12), dp(18))
        profileHeader.minimumHeight = dp(84)
        profileHeader.addView(
            avatar,
            LinearLayout.LayoutParams(dp(52), dp(52)).apply { marginEnd = dp(14) },
        )
        profileHeader.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(profileName, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                addView(
                    profileAddress,
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) },
                )
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        profileHeader.addView(
            glyph("chevron"),
            LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginStart = dp(8) },
        )
        profileHeader.isClickable = true
        profileHeader.isFocusable = true
        profileHeader.setOnClickListener { callbacks.onProfile() }
        surfaces += profileHeader
        body.addView(profileHeader, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })

        surfaces += destinations
        body.addView(destinations, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The appearance summary starts as the current palette label and is rewritten by each
        // refreshPalette.
        appearanceSummary = row("Appearance", AlvevikPalette.label, "appearance", callbacks.onAppearance)
        notificationSummary = row(
            "Notifications",
            "Android notification settings",
            "notifications",
            callbacks.onNotifications,
        )
        row("Audio & video", "Voice, captions and recording", "audio", callbacks.onAudioVideo)
        row("Bluetooth controls", "Remotes and safe test", "audio", callbacks.onBluetooth)
        storageSummary = row("Storage", "Media cache", "storage", callbacks.onStorage)
        row("Assistants", "Pairing and access", "assistant", callbacks.onAssistants)
        updatesSummary = row("App updates", "Check for updates", "updates", callbacks.onUpdates)
        // Puts the header into its signed-out state before any profile is known.
        updateProfile("", null)
        refreshPalette()
    }

    /**
     * With a blank displayName and a jid of "x.y@h", the header shows "x.y", the avatar "XY" and
     * the subtitle the jid itself.
     */
    fun updateProfile(displayName: String, jid: String?, bitmap: Bitmap? = null) {
        val signedIn = !jid.isNullOrBlank()
        val displayText = when {
            !signedIn -> "Sign in"
            // signedIn is true only when jid is non-null and non-blank, so the !! here has a value
            // to unwrap.
            displayName.isBlank() -> jid!!.substringBefore('@')
            else -> displayName
        }
        profileName.text = displayText
        profileAddress.text = if (signedIn) jid else "Your profile and recovery email"
        // Signed out, the avatar shows a fixed "N" instead of computed initials.
        avatar.text = if (signedIn) initials(displayText) else "N"
        AvatarPhotos.show(avatar, if (signedIn) bitmap else null)
        profileHeader.contentDescription = if (signedIn) {
            "$displayText. $jid. Profile"
        } else {
            "Sign in. Your profile and recovery email"
        }
    }

    fun updateNotifications(summary: String) {
        notificationSummary.text = summary
    }

    fun updateStorage(summary: String) {
        storageSummary.text = summary
    }

    fun updateUpdates(summary: String) {
        updatesSummary.text = summary
    }

    /**
     * Can be called again whenever the palette changes; backgrounds are rebuilt rather than
     * mutated, so repeated calls do not stack strokes or ripples.
     */
    fun refreshPalette() {
        appearanceSummary.text = AlvevikPalette.label
        labels.forEach { it.setTextColor(AlvevikPalette.text) }
        secondary.forEach { it.setTextColor(AlvevikPalette.secondaryText) }
        avatar.setTextColor(AlvevikPalette.accent)
        avatar.background = rounded(AlvevikPalette.raised, 18)
        surfaces.forEach { view ->
            val drawable = rounded(AlvevikPalette.panel, 18).also { surface ->
                if (AlvevikPalette.isAfterHours) {
                    surface.setStroke(dp(1), AlvevikPalette.divider)
                }
            }
            // The header alone gets a ripple over its panel shape; the white mask only supplies
            // the ripple's rounded outline, not a visible colour.
            view.background = if (view === profileHeader) {
                RippleDrawable(ColorStateList.valueOf(AlvevikPalette.pressed), drawable, rounded(Color.WHITE, 18))
            } else {
                drawable
            }
        }
        // Rows get a ripple with no content layer so the card's panel shows through, and a
        // radius-0 mask keeps the press highlight rectangular within the row.
        for (index in 0 until destinations.childCount) {
            val child = destinations.getChildAt(index)
            if (child is LinearLayout) {
                child.background = RippleDrawable(
                    ColorStateList.valueOf(AlvevikPalette.pressed), null, rounded(Color.WHITE, 0),
                )
            }
        }
        // Alpha 90 out of 255 makes dividers roughly a third as opaque as the palette divider
        // colour.
        dividers.forEach { it.setBackgroundColor(ColorUtils.setAlphaComponent(AlvevikPalette.divider, 90)) }
        // Glyphs read palette colours in onDraw, so invalidating is enough to repaint them.
        icons.forEach(SettingsGlyph::invalidate)
    }

    /**
     * Returns the summary TextView so callers can retitle the row later; the row itself is
     * appended to destinations in call order, which fixes the on-screen order.
     */
    private fun row(title: String, value: String, icon: String, action: () -> Unit): TextView {
        val summary = text(13f, secondary = true).apply { text = value }
        lateinit var row: LinearLayout
        row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(4), dp(7), dp(4), dp(7))
            addView(
                glyph(icon),
                LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(6) },
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(16f).apply { text = title }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    addView(summary, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3) })
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            addView(
                glyph("chevron"),
                LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) },
            )
            isClickable = true
            isFocusable = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isScreenReaderFocusable = true
            setOnClickListener { action() }
            // This is the starting description only; the watcher below replaces it on every text
            // change, so updateStorage("") makes the row read just "Storage".
            contentDescription = "$title. $value"
        }
        // Keep the row's spoken description in step with its summary.
        summary.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                row.contentDescription = if (s.isNullOrBlank()) title else "$title. $s"
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        destinations.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(3) })
        return summary
    }

    /**
     * Every TextView is hidden from accessibility because the enclosing header or row carries the
     * spoken description.
     */
    private fun text(size: Float, secondary: Boolean = false): TextView =
        TextView(context).apply {
            textSize = size
            // The parameter named secondary shadows the list, hence the qualified receiver.
            if (secondary) this@SettingsOverview.secondary += this else labels += this
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private fun glyph(kind: String): SettingsGlyph = SettingsGlyph(context, kind).also(icons::add)

    /**
     * Splits on whitespace, @, dot, underscore and hyphen, then keeps the first code point of up
     * to two words: "x_y z" gives "XY", and a string with no words gives "?".
     */
    private fun initials(value: String): String {
        val words = value.trim().split(Regex("[\\s@._-]+")).filter { it.isNotBlank() }
        // codePointAt keeps a surrogate-pair first character whole instead of cutting it in half.
        val first = words.take(2).joinToString(separator = "") { word -> String(Character.toChars(word.codePointAt(0))) }
        return first.uppercase(Locale.getDefault()).ifBlank { "?" }
    }

    private fun rounded(color: Int, radius: Int): GradientDrawable =
        AlvevikSurfaces.shape(context, color, radius)

    /**
     * Rounds half up to whole pixels; at density 2.625, 14 dp becomes 37 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + .5f).toInt()

    private class SettingsGlyph(context: Context, private val kind: String) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Kinds found here are drawn by an icon button that is made non-clickable and
        // non-focusable, since it serves only as a drawing delegate.
        private val common = mapOf(
            "notifications" to "bell",
            "audio" to "audio",
            "assistant" to "assistant",
            "updates" to "refresh",
            "chevron" to "chevron",
        )[kind]?.let { name ->
            AlvevikIconButton(context, name, "").also {
                it.isClickable = false
                it.isFocusable = false
            }
        }

        init {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Kinds mapped in common are drawn by a borrowed AlvevikIconButton sized to this
            // view. "storage" and "appearance" have no mapping and fall through to the paths
            // below.
            common?.let {
                // The delegate is never added to a parent here, so it is laid out by hand to this
                // view's size before each draw.
                it.layout(0, 0, width, height)
                it.draw(canvas)
                return
            }
            // Everything below translates and scales the canvas; restoreToCount undoes it for the
            // following views.
            val save = canvas.save()
            // The 24-unit icon grid fills two thirds of the shorter side: a 72 px view gives unit
            // 2, a 48 px icon and a 12 px inset on each side.
            val unit = minOf(width, height) / 36f
            canvas.translate((width - 24f * unit) / 2f, (height - 24f * unit) / 2f)
            canvas.scale(unit, unit)
            // Chevrons are muted with the secondary text colour, unlike the other icons.
            paint.color = if (kind == "chevron") AlvevikPalette.secondaryText else AlvevikPalette.text
            paint.style = Paint.Style.STROKE
            // The width is in grid units, so it scales with the canvas: 3.5 px at unit 2.
            paint.strokeWidth = 1.75f
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            when (kind) {
                "notifications" -> {
                    val cap = Path().apply {
                        moveTo(5f, 17f); lineTo(7f, 14f); lineTo(7f, 10f)
                        cubicTo(7f, 3f, 17f, 3f, 17f, 10f); lineTo(17f, 14f); lineTo(19f, 17f); close()
                    }
                    canvas.drawPath(cap, paint)
                    canvas.drawArc(9f, 17f, 15f, 21f, 0f, 180f, false, paint)
                }
                "audio" -> {
                    canvas.drawRoundRect(4f, 5f, 20f, 19f, 3f, 3f, paint)
                    canvas.drawPath(Path().apply { moveTo(10f, 9f); lineTo(15f, 12f); lineTo(10f, 15f); close() }, paint)
                }
                "storage" -> {
                    canvas.drawRoundRect(4f, 4f, 20f, 20f, 3f, 3f, paint)
                    canvas.drawLine(4f, 10f, 20f, 10f, paint)
                    canvas.drawLine(8f, 15f, 12f, 15f, paint)
                    // A tiny stroked circle with a round cap renders as a single dot.
                    canvas.drawCircle(16f, 15f, .5f, paint)
                }
                "assistant" -> {
                    canvas.drawRoundRect(4f, 7f, 20f, 19f, 4f, 4f, paint)
                    canvas.drawLine(12f, 7f, 12f, 3f, paint)
                    canvas.drawCircle(8.5f, 12f, .7f, paint)
                    canvas.drawCircle(15.5f, 12f, .7f, paint)
                    canvas.drawLine(9f, 16f, 15f, 16f, paint)
                }
                "appearance" -> {
                    val drop = Path().apply {
                        moveTo(12f, 3.5f); cubicTo(6f, 3.5f, 3.5f, 7.5f, 3.5f, 12f)
                        cubicTo(3.5f, 17.5f, 7.5f, 20.5f, 12f, 20.5f); cubicTo(15.5f, 20.5f, 16f, 18f, 14.5f, 16f)
                        cubicTo(13f, 14f, 14.5f, 12f, 17f, 12f); cubicTo(22f, 12f, 21f, 3.5f, 12f, 3.5f); close()
                    }
                    canvas.drawPath(drop, paint)
                    // Three dots on the drop suggest paint swatches.
                    listOf(7.5f to 11f, 10f to 7f, 15f to 7.5f).forEach { (x, y) ->
                        canvas.drawCircle(x, y, 1f, paint)
                    }
                }
                "updates" -> {
                    // The sweep starts at 40° and runs 285°, leaving a gap near the top right for
                    // the arrowhead.
                    canvas.drawArc(3.5f, 3.5f, 20.5f, 20.5f, 40f, 285f, false, paint)
                    val arrow = Path().apply {
                        moveTo(14.5f, 3.5f); lineTo(19f, 4f); lineTo(18.5f, 8.5f)
                        moveTo(12f, 7f); lineTo(12f, 16f); moveTo(8.5f, 12.5f); lineTo(12f, 16f); lineTo(15.5f, 12.5f)
                    }
                    canvas.drawPath(arrow, paint)
                }
                "chevron" -> {
                    canvas.drawLine(9f, 6f, 15f, 12f, paint); canvas.drawLine(15f, 12f, 9f, 18f, paint)
                }
            }
            canvas.restoreToCount(save)
        }
    }
}
