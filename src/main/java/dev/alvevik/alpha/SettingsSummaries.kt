/*
 * Builds summary strings: notification status from push permission, the system notification switch
 * and the session, and cache size from mp4 files in the chat-clips cache folder.
 */
package dev.alvevik.alpha

import android.content.Context
import android.text.format.Formatter
import androidx.core.app.NotificationManagerCompat
import java.io.File

object SettingsSummaries {
    fun notifications(context: Context, signedIn: Boolean): String {
        val session = AccountRuntime.shared.session
        // When signed out the session is dropped, so the summary asks the user to sign in.
        return notifications(context, if (signedIn) session else null)
    }

    fun notifications(context: Context, account: Session?): String =
        if (PushRegistration.allowed(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            when {
                account == null -> "On. Sign in for message alerts"
                // Checked only once notifications are allowed and enabled.
                PushRegistration.problem(context, account) != null -> "On · Alerts need attention"
                else -> "On"
            }
        } else {
            "Off in Android settings"
        }

    fun cacheBytes(context: Context): Long? {
        val directory = File(context.cacheDir, "chat-clips")
        // A missing folder means nothing cached, so 0 rather than null.
        if (!directory.exists()) return 0L
        // listFiles gives null on an I/O error or a non-directory, and null makes cacheUsage show
        // the generic label.
        val files = directory.listFiles() ?: return null
        return files.filter { it.isFile && it.extension == "mp4" }.sumOf { it.length() }
    }

    fun cacheUsage(context: Context, bytes: Long?): String =
        bytes?.let { "${Formatter.formatFileSize(context, it)} cached" } ?: "Media cache"
}
