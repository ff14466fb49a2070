/*
 * Wipes one account's cached history, queued media, drafts, notifications and trial records when
 * the given generation differs from the one last stored for that account, then stores the new one.
 * The whole reset runs under a lock on AccountRuntime.shared. The marker is written in the same
 * final commit as most preference removals, so a failed check or a thrown exception partway
 * through leaves the marker unset, and the next call repeats the wipe.
 */
package dev.alvevik.alpha

import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Retires one account's locally cached durable history when the release's current public generation changes.
 */
object HistoryGeneration {
    fun prepare(context: Context, account: String, generation: String = BuildConfig.HISTORY_GENERATION): Boolean {
        synchronized(AccountRuntime.shared) {
            // An empty generation turns the reset off; false means nothing was removed.
            if (generation.isEmpty()) return false
            val preferences = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
            val marker = "historyGeneration:$account"
            // Same generation already recorded for this account, so repeated calls do nothing.
            if (preferences.getString(marker, null) == generation) return false

            // Each prefix ends with a colon, so "queue:alice:" never matches keys of an account
            // named "alice2".
            val accountKeyPrefixes = listOf("queue", "direct", "draft", "ownReaction", "notifications", "view",
                    "standardRoomEvents", "standardMam", "standardMamQuarantine")
                .map { "$it:$account:" }
            val mediaIds = linkedSetOf<String>()
            val editor = preferences.edit()
            for ((key, value) in preferences.all) {
                // Queue entries are read for their media ids before removal; the bare
                // "queue:$account" key matches no prefix and is removed only in the final commit.
                if (key == "queue:$account" || key.startsWith("queue:$account:")) {
                    val queue = JSONArray(value as String)
                    for (index in 0 until queue.length()) mediaIds += queue.getJSONObject(index).getString("id")
                }
                if (accountKeyPrefixes.any(key::startsWith)) editor.remove(key)
            }

            // Handoff files for this account add their event id; a failed delete throws before the
            // marker is written.
            for (file in context.filesDir.listFiles().orEmpty()) {
                if (!file.name.startsWith("handoff-") || file.extension != "json") continue
                val queued = JSONObject(file.readText())
                if (queued.getString("account") != account) continue
                mediaIds += queued.getJSONObject("event").getString("id")
                check(file.delete())
            }
            TranscriptJobs(context).retireAccount(account)
            for (id in mediaIds) {
                // Only ids matching this pattern become file names, so ids containing "/" or "."
                // never build a path.
                if (id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) File(context.filesDir, "queue-$id.mp4").delete()
            }

            val messages = MessageRepository(context)
            try {
                messages.resetAccountHistory(account)
            } finally {
                messages.close()
            }

            // The clip cache is emptied only for the build's own generation, not for one passed in
            // by a caller.
            if (generation == BuildConfig.HISTORY_GENERATION) ClipCache(context).trim(0, 0)
            val trialPreferences = context.getSharedPreferences("mam_history_trial", Context.MODE_PRIVATE)
            val trialEditor = trialPreferences.edit()
            // Trial keys are JSON arrays whose first element is the account; keys that fail to
            // parse are kept.
            trialPreferences.all.keys.filter {
                runCatching { JSONArray(it).optString(0) == account }.getOrDefault(false)
            }.forEach(trialEditor::remove)
            check(trialEditor.commit())

            val notifications = context.getSystemService(NotificationManager::class.java).activeNotifications
            notifications.filter { it.tag?.startsWith("$account:") == true }.forEach { notification ->
                context.getSystemService(NotificationManager::class.java).cancel(notification.tag, notification.id)
            }
            // A single commit applies the loop's removals, these keys and the new marker together.
            check(editor.remove("queue:$account").remove("active:$account").remove("activeDirect:$account")
                .remove("room:$account").remove("standardRooms:$account").remove("groupInvites:$account")
                .putString(marker, generation).commit())
            return true
        }
    }
}
