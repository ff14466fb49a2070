/*
 * Records the user's own reaction per account, conversation and target message under a
 * colon-joined preference key; blank reaction text removes the entry.
 */
package dev.alvevik.alpha

import android.content.SharedPreferences

fun ownReactionKey(account: String, conversation: String, message: String): String =
    "ownReaction:$account:$conversation:$message"

fun SharedPreferences.Editor.recordOwnReaction(
    account: String,
    conversation: String,
    event: Event,
) {
    if (event.kind != "reaction") return
    val key = ownReactionKey(account, conversation, event.target)
    if (event.text.isBlank()) remove(key) else putString(key, event.text)
}
