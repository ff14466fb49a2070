/*
 * Builds the audio and video settings screen into a given body layout: a Playback card whose two
 * actions forward to callbacks, a Captions card showing the on-device caption model status with a
 * retry button, and a Recording card with a vibration switch backed by RecordingHaptics. Caption
 * status is polled every 700 ms by the refresh runnable, which the attach listener starts and
 * stops, so polling runs only while body is in a window. refreshCaptions turns WhisperModel status
 * strings into user text and shows retry only after a failure.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

internal class AudioVideoSettings(
    private val context: Context,
    private val body: LinearLayout,
    prefs: SharedPreferences,
    onAssistantPresentation: () -> Unit = {},
    onReadingVoice: () -> Unit,
) {
    private val haptics = RecordingHaptics(context, prefs)
    private val captions = label("", 13f, AlvevikPalette.secondaryText)
    // Refreshing right after the retry updates the label without waiting for the next poll.
    private val retry = AlvevikSurfaces.button(context, "Retry download", true) {
        WhisperModelWorker.retry(context)
        refreshCaptions()
    }
    // Polls the caption model status while the body is attached.
    private val refresh = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once detached; the attach listener starts
            // it again.
            if (!body.isAttachedToWindow) return
            refreshCaptions()
            body.postDelayed(this, 700)
        }
    }

    init {
        AlvevikSurfaces.prepareBody(body)
        val playback = AlvevikSurfaces.card(body, "Playback")
        AlvevikSurfaces.action(playback, "Reading voice",
            "play", "On-device text to speech") { onReadingVoice() }
        AlvevikSurfaces.action(playback, "Assistant presentation",
            "assistant", "Living Curtain and spoken preview", onClick = onAssistantPresentation)
        body.addView(card().apply {
            orientation = LinearLayout.VERTICAL
            AlvevikSurfaces.heading(this, "Captions")
            addView(captions)
            addView(retry, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        }, params())
        val recording = AlvevikSurfaces.card(body, "Recording")
        recording.addView(Switch(context).apply {
            text = "Recording vibration"
            textSize = 16f
            setTextColor(AlvevikPalette.text)
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(64)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = null
            // The first matching state set wins: checked gives the accent colour, and the empty
            // array matches every other state.
            thumbTintList = ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_checked), intArrayOf(),
            ), intArrayOf(AlvevikPalette.accent, AlvevikPalette.secondaryText))
            trackTintList = ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_checked), intArrayOf(),
            ), intArrayOf(AlvevikPalette.selection, AlvevikPalette.controlBorder))
            // The switch starts from the stored haptics setting and writes each change straight
            // back to it.
            isChecked = haptics.enabled
            setOnCheckedChangeListener { _, enabled ->
                haptics.enabled = enabled
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Fills the label at once so it is not blank before the first poll.
        refreshCaptions()
        body.addOnAttachStateChangeListener(object :
            View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Clearing pending callbacks first keeps a single polling loop even if attach
                // fires more than once.
                body.removeCallbacks(refresh)
                body.post(refresh)
            }

            override fun onViewDetachedFromWindow(view: View) {
                body.removeCallbacks(refresh)
            }
        })
        // If body is already attached, no attach event will follow, so the loop is started here.
        if (body.isAttachedToWindow) body.post(refresh)
    }

    private fun refreshCaptions() {
        val status = WhisperModel.status(context)
        val failed = status.startsWith("Transcription setup will retry:")
        val nextText = when {
            status == "Automatic transcription ready" ->
                "Ready. Captions are generated on this device."
            failed ->
                "Download interrupted. Setup will retry automatically."
            // "Preparing transcription: 40%" becomes "Downloading caption model: 40%", keeping
            // whatever follows the prefix.
            status.startsWith("Preparing transcription:") ->
                status.replaceFirst(
                    "Preparing transcription:",
                "Downloading caption model:",
                )
            else -> "Preparing captions (32 MB)."
        }
        // Setting the text only when it changes avoids redundant updates on every 700 ms tick.
        if (captions.text.toString() != nextText) captions.text = nextText
        retry.visibility = if (failed) View.VISIBLE else View.GONE
    }

    // Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 + 0.5 = 33.5, truncated to 33.
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + .5f).toInt()

    private fun shape(color: Int): GradientDrawable =
        AlvevikSurfaces.shape(context, color)

    private fun params() =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }

    private fun card(): LinearLayout =
        AlvevikSurfaces.cardView(context).apply { minimumHeight = dp(64) }

    private fun label(value: String, size: Float = 16f, color: Int = AlvevikPalette.text): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, dp(3), 0, dp(3))
        }

}
