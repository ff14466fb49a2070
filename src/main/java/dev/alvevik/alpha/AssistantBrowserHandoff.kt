/*
 * Copies a sign-in code to the clipboard marked as sensitive and opens a URI in a Custom Tab. If
 * that launch throws, it falls back to a plain view intent.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle

import androidx.browser.customtabs.CustomTabsIntent

object AssistantBrowserHandoff {
    /**
     * EXTRA_IS_SENSITIVE asks the system to hide the copied text in clipboard previews.
     */
    fun clip(code: String): ClipData = ClipData.newPlainText("OpenAI sign-in code", code).apply {
        description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }

    fun copy(activity: Activity, code: String) {
        (activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(clip(code))
    }

    /**
     * The browser lambda runs only if custom throws, and the result is false only when both throw.
     */
    fun tryOpen(custom: () -> Unit, browser: () -> Unit): Boolean =
        runCatching(custom).isSuccess || runCatching(browser).isSuccess

    fun open(activity: Activity, uri: Uri): Boolean = tryOpen(
        custom = { CustomTabsIntent.Builder().build().launchUrl(activity, uri) },
        browser = { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) },
    )
}
