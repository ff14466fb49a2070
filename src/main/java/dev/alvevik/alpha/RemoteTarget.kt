package dev.alvevik.alpha

/** The chat that an OPEN_CHAT binding opens. */
data class RemoteTarget(val account: String, val conversation: String, val group: Boolean)
