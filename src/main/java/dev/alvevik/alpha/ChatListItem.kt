/*
 * Immutable row data for a chat list, with defaults for preview, time and flags.
 */
package dev.alvevik.alpha

data class ChatListItem(
    val key: String,
    val title: String,
    val subtitle: String,
    val direct: Boolean,
    val preview: String = "",
    val timestamp: Long = 0,
    val self: Boolean = false,
    val muted: Boolean = false,
)
