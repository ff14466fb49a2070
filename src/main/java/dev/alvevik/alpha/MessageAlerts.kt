/*
 * Posts a system notification for one incoming chat event, but only after a chain of filters
 * passes. The filters drop the account's own messages and non-content kinds, read the per-chat
 * policy from shared preferences, check push permission, claim the event once through the
 * repository, and skip the chat currently on screen. A surviving event becomes a notification that
 * opens MainActivity on its chat. The notification shows a generated round initial as its large
 * icon, and its per-event tag gives every message its own entry.
 */
package dev.alvevik.alpha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.core.app.NotificationCompat

internal object MessageAlerts {
    /**
     * Holds the "account:chat" key of the conversation on screen, and show skips alerts whose key
     * matches it. It is volatile so a write on one thread is seen by show running on another.
     */
    @Volatile var visible: String? = null

    fun show(
        context: Context,
        account: Session,
        chat: String,
        direct: Boolean,
        sender: String,
        event: Event,
        repository: MessageRepository
    ) {
        // Own messages never alert, and neither does any kind outside these five content kinds,
        // such as an edit or a reaction.
        if (sender == account.jid || event.kind !in setOf("text", "video", "audio", "image", "file")) return
        val preferences = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
        // Policy 0, the default when no value is stored, alerts on every message. Policy 1 alerts
        // only when the text mentions "@nickname", matched case-insensitively. Policy 2 mutes the
        // chat.
        val policy = preferences.getInt("notifications:${account.jid}:$chat", 0)
        // These checks run before claimAlert, so an event skipped here leaves no row in the alerts
        // table.
        if (event.quiet || policy == 2 || (policy == 1 && !event.text.contains("@${account.nickname}", true)) || !PushRegistration.allowed(context)) return
        // claimAlert inserts the event key with conflict-ignore and returns false for a duplicate,
        // so a repeated call for the same event returns here.
        if (!repository.claimAlert(account.jid, chat, sender, event.id)) return
        // The claim is made before this visibility check, so an event that arrives while its chat
        // is open is still recorded and never alerts later.
        if (visible == "${account.jid}:$chat") return
        // The data URI carries the encoded "account:chat", which makes intents for different chats
        // distinct when pending intents are matched, because extras do not take part in that
        // comparison. CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity instead
        // of stacking a new one.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("pushAccount", account.jid)
            .putExtra("pushChat", chat)
            .putExtra("pushDirect", direct)
            .setData(Uri.parse("alvevik://notification/" + Uri.encode("${account.jid}:$chat")))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the hash of account plus chat, and FLAG_UPDATE_CURRENT lets a later
        // alert for the same chat refresh the extras of the existing pending intent.
        val pending = PendingIntent.getActivity(
            context, (account.jid + chat).hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every call so it always exists before notify. Android leaves
        // an existing channel with the same id as it is.
        manager.createNotificationChannel(NotificationChannel("alvevik-chat", "alvevik messages", NotificationManager.IMPORTANCE_DEFAULT))
        // Media kinds get a fixed label, and a file with a blank name falls back to "File". Text
        // events show their own text.
        val body = when (event.kind) {
            "audio" -> "Audio message"
            "video" -> "Video message"
            "image" -> "Photo"
            "file" -> event.fileName.ifBlank { "File" }
            else -> event.text
        }
        val name = senderLabel(direct, sender, event)
        // Draws a 96x96 avatar: a circle of radius 48 centred in the bitmap, with the name's first
        // character uppercased in white. The baseline at 63 roughly centres 42px text vertically.
        // An empty name draws the circle alone.
        val icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF304F60.toInt() }
            canvas.drawCircle(48f, 48f, 48f, paint)
            paint.color = 0xFFFFFFFF.toInt()
            paint.textSize = 42f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(name.take(1).uppercase(), 48f, 63f, paint)
        }
        // The tag "account:chat:sender:id", used with the fixed id 1, gives each event its own
        // notification. Posting the same event again replaces its entry instead of adding a new
        // one.
        manager.notify(
            "${account.jid}:$chat:$sender:${event.id}", 1,
            NotificationCompat.Builder(context, "alvevik-chat")
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notification_alvevik).setContentTitle(name).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        )
    }

    internal fun senderLabel(direct: Boolean, sender: String, event: Event): String {
        if (direct || event.assistant.isBlank()) return sender.substringBefore('@')
        val assigned = event.assistantName.trim()
        return assigned.takeIf { it.isNotBlank() && it != "null" } ?: "Assistant"
    }

}
