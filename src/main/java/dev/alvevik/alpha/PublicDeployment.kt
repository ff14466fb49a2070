package dev.alvevik.alpha

import android.content.SharedPreferences

/**
 * Public deployment hosts and ports, and recognition of retired test handles.
 */
object PublicDeployment {
    const val PRIMARY = "relay.example"
    const val PEER = "peer.relay.example"
    const val HOST = "connect.relay.example"
    const val GENERATION = "public-interop-v2-20261108"
    const val ORIGIN = "https://$HOST:19445"

    /**
     * Only the PEER domain gets port 47445. Any other domain, or a string without '@', gets
     * ORIGIN.
     */
    fun origin(account: String): String = when (account.substringAfter('@')) {
        PEER -> "https://$HOST:47445"
        else -> ORIGIN
    }

    fun port(account: String): Int = if (account.substringAfter('@') == PEER) 45224 else 35224

    /**
     * A string without '@' gives "", so it is never treated as retired.
     */
    fun retired(account: String): Boolean = account.substringAfter('@', "") in setOf("a.alvevik.test", "b.alvevik.test")
}

/** Whether the chat is direct; fails when its conversation type has not been stored yet. */
fun queuedDirect(prefs: SharedPreferences, account: String, chat: String): Boolean {
    val key = "direct:$account:$chat"
    // Throws IllegalStateException instead of guessing when no type is stored.
    check(prefs.contains(key)) { "Conversation type unavailable; reconnect and select this chat before sending" }
    return prefs.getBoolean(key, false)
}
