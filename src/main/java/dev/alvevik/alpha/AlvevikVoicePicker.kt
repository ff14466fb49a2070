/*
 * Builds an in-layout picker for the offline text-to-speech voice. Construction starts a
 * TextToSpeech engine, and once it reports back, the installed voices are listed as tappable rows
 * under a system-default row, grouped into cards by locale. Each row's voice name (null for the
 * default) is kept with its label in selections. Tapping a row saves that name under "voice", and
 * updateSelection redraws the check mark and highlight. A play button previews a voice through the
 * same engine, which is stopped and shut down when the body leaves the window.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

internal class AlvevikVoicePicker(context: Context, private val body: LinearLayout) {
    private val prefs: SharedPreferences = OfflineSpeech.voicePreference(context)
    private val palette = AlvevikPalette
    /**
     * Rows appear in the order they are added, so the system-default row with its null name comes
     * first; updateSelection falls back to it.
     */
    private val selections = mutableListOf<Pair<String?, TextView>>()
    private val status = label("Loading offline voices…", palette.secondaryText).apply {
        textSize = 13f
    }
    private var engine: TextToSpeech? = null

    init {
        AlvevikSurfaces.prepareBody(body)
        body.addView(status)
        body.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            // Clearing engine here makes the pending init callback and preview return early once
            // the view is gone.
            override fun onViewDetachedFromWindow(view: View) {
                engine?.stop()
                engine?.shutdown()
                engine = null
            }
        })
        engine = TextToSpeech(context.applicationContext) { status ->
            Handler(Looper.getMainLooper()).post {
                val tts = engine ?: return@post
                val voices = if (status == TextToSpeech.SUCCESS) {
                    // Any exception while listing voices is treated the same as having no voices.
                    runCatching { OfflineSpeech.installedVoices(tts) }.getOrDefault(emptyList())
                } else emptyList()
                // The default row gets a play button only when chooseVoice can resolve a voice for
                // null, the same lookup preview uses.
                val canPreviewDefault = voices.isNotEmpty() &&
                    OfflineSpeech.chooseVoice(tts, null) != null
                showVoices(voices, canPreviewDefault)
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.625 gives 7.875 + 0.5, truncated to 8.
     */
    private fun dp(value: Int): Int =
        (value * body.resources.displayMetrics.density + 0.5f).toInt()

    private fun label(value: String, color: Int = palette.text): TextView =
        TextView(body.context).apply {
            text = value
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(color)
            setPadding(dp(4), dp(7), dp(4), dp(7))
        }

    private fun showVoices(voices: List<Voice>, canPreviewDefault: Boolean) {
        status.text = when {
            voices.isEmpty() -> "No offline voices are available."
            else -> "Used in Watch and Listen."
        }

        addRow(
            AlvevikSurfaces.card(body, "Reading voice"),
            "System default",
            null,
            canPreviewDefault
        )
        val deviceLocale = Locale.getDefault()
        // Device locale first, then same language, then by display name and tag.
        voices.groupBy { it.locale }
            .entries.sortedWith(
                compareBy(
                    { it.key.toLanguageTag() != deviceLocale.toLanguageTag() },
                    { it.key.language != deviceLocale.language },
                    { it.key.displayName },
                    { it.key.toLanguageTag() }
                )
            )
            .forEach { (locale, group) ->
            val card = AlvevikSurfaces.card(body, locale.displayName)
            // Numbering follows name order within each locale, so a row's number can change when
            // installed voices change.
            group.sortedBy { it.name }.forEachIndexed { index, voice ->
                addRow(card, "Voice ${index + 1}", voice, true)
            }
        }

        updateSelection()
    }

    private fun addRow(parent: LinearLayout, title: String, voice: Voice?, canPreview: Boolean) {
        val context = body.context
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
        }

        val choice = label(title).apply {
            // The tag keeps the bare title so updateSelection can add or drop the check mark
            // without it piling up.
            tag = title
            minimumHeight = dp(48)
            isFocusable = true
            setOnClickListener {
                // For the default row this stores null, which SharedPreferences treats as removing
                // the key, so getString later returns null and matches the default row.
                prefs.edit().putString("voice", voice?.name).apply()
                updateSelection()
            }
        }
        selections += voice?.name to choice
        row.addView(choice, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        if (canPreview) {
            row.addView(
                AlvevikIconButton(
                    context,
                    "play",
                    voice?.let { "Preview ${it.locale.displayName} ${title}" }
                        ?: "Preview system default"
                ).apply {
                    setOnClickListener { preview(voice) }
                },
                LinearLayout.LayoutParams(dp(48), dp(48))
            )
        }

        parent.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(3) })
    }

    private fun updateSelection() {
        val saved = prefs.getString("voice", null)
        // A saved name that matches no listed voice selects the first row, the system default.
        val selected = selections.firstOrNull { it.first == saved }?.second
            ?: selections.first().second
        selections.forEach { (_, view) ->
            val chosen = view === selected
            view.isSelected = chosen
            view.text = if (chosen) "${view.tag}  ✓" else view.tag.toString()
            val selectedBackground = GradientDrawable().apply {
                setColor(if (chosen) palette.selection else Color.TRANSPARENT)
                cornerRadius = dp(12).toFloat()
            }
            (view.parent as View).background = RippleDrawable(
                ColorStateList.valueOf(palette.pressed), selectedBackground, null
            )
        }
    }

    private fun preview(voice: Voice?) {
        val tts = engine ?: return
        val selected = voice ?: OfflineSpeech.chooseVoice(tts, null) ?: return
        // Stopping first cuts off any preview still speaking; if setVoice fails, nothing is
        // spoken.
        tts.stop()
        if (tts.setVoice(selected) == TextToSpeech.SUCCESS) {
            // Non-English voices speak their locale's own name, so a German voice reads the German
            // name of its locale.
            val sample = if (selected.locale.language == "en") {
                "This is how alvevik will read your messages."
            } else {
                selected.locale.getDisplayName(selected.locale)
            }
            tts.speak(sample, TextToSpeech.QUEUE_FLUSH, null, "alvevik-voice-preview")
        }
    }
}
