/*
 * Picks an icon name for a known action label and draws that icon beside a text view's text.
 * `glyph` tests the label against an ordered list of exact matches, prefixes and substrings, and
 * the first match wins. `decorate` calls `glyph` and does nothing when it returns null. Otherwise
 * it lays out an `AlvevikIconButton` at 24dp and wraps it in a `Drawable` placed at the text's
 * start.
 */
package dev.alvevik.alpha

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.TextView

/** Maps known action labels to icon names and draws those icons beside text views. */
object AlvevikActionIcons {
    /**
     * Order decides overlaps: "Remove ownership" matches the "Remove" prefix and gets "delete",
     * not "person". Matching is case-sensitive except for the two `ignoreCase` checks, so "copy
     * link" gets no icon while "Copy link" gets "copy".
     */
    fun glyph(label: String): String? = when {
        label == "Reply" -> "reply"
        label == "Share" || label == "Share invite link" -> "share"
        label.startsWith("Copy") -> "copy"
        label.startsWith("Save") -> "check"
        label == "Download" -> "down"
        label.startsWith("Delete") || label.startsWith("Remove") -> "delete"
        label.startsWith("Clear cache") -> "delete"
        label.startsWith("Revoke") -> "delete"
        label.startsWith("Edit") || label.startsWith("Change") -> "edit"
        label.startsWith("Pin") || label == "Unpin" -> "pin"
        label == "Settings" -> "settings"
        label.startsWith("Refresh") || label == "Retry" || label == "Check" -> "refresh"
        label == "Sign out" || label == "Disconnect" -> "logout"
        label == "Leave group" || label == "Transfer and leave" -> "logout"
        // This runs only after the Delete, Remove, Edit and Change prefixes fail, so "Transfer
        // ownership" gets "person".
        label.contains("ownership", ignoreCase = true) -> "person"
        label == "Set member role" -> "person"
        label.contains("assistant", ignoreCase = true) || label == "Pair assistant" -> "assistant"
        label == "Send quietly" -> "quiet"
        label == "Send later" || label == "Scheduled messages" || label == "Cancel scheduled send" -> "clock"
        label == "New chat" || label == "Request contact" || label == "Invite by address" ||
            label == "Add people" || label == "Invite people" -> "person"
        label == "Create group" -> "group"
        label == "Join by invite" -> "link"
        label == "Block" -> "block"
        label == "Unblock" || label == "Accept" || label.startsWith("Approve") -> "check"
        label == "Decline" || label == "Cancel" -> "close"
        label.startsWith("Notifications") -> "bell"
        label == "Go to original" || label.startsWith("Open source message") -> "reply"
        label == "View and playback" -> "play"
        label == "Install" -> "down"
        label == "What's new" -> "file"
        else -> null
    }

    fun decorate(view: TextView, label: String) {
        // An unmatched label returns early, so the view's existing compound drawables stay as they
        // were.
        val name = glyph(label) ?: return
        // The size is 24dp in pixels, truncated to an integer; at density 2.0 it is 48 px.
        val size = (24 * view.resources.displayMetrics.density).toInt()
        val glyphView = AlvevikIconButton(view.context, name, "")
        // The glyph view is never attached to a window, so it is laid out by hand here and drawn
        // later at this size.
        glyphView.layout(0, 0, size, size)
        glyphView.isClickable = false
        view.compoundDrawablePadding = (12 * view.resources.displayMetrics.density).toInt()
        // The drawable is placed at the start, which is the right side in right-to-left layouts.
        // The three nulls clear any top, end and bottom drawables.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(object : Drawable() {
            override fun draw(canvas: Canvas) {
                val save = canvas.save()
                // The glyph draws from its own origin, so the canvas is shifted to where the
                // `TextView` placed this drawable's bounds.
                canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
                glyphView.draw(canvas)
                canvas.restoreToCount(save)
            }
            // Alpha and color filter changes are ignored, so the icon always draws as the glyph
            // view paints it.
            override fun setAlpha(alpha: Int) = Unit
            override fun setColorFilter(filter: ColorFilter?) = Unit
            @Deprecated("Deprecated in Java")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
            // The intrinsic size equals the glyph's layout size, so the intrinsic-bounds setter
            // gives bounds of 0, 0, size, size.
            override fun getIntrinsicWidth(): Int = size
            override fun getIntrinsicHeight(): Int = size
        }, null, null, null)
    }
}
