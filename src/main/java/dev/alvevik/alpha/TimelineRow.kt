/*
 * Holds one timeline entry as an immutable value in which only key, id, caption and video are
 * required, and every other field defaults to an empty string or false.
 */
package dev.alvevik.alpha

/**
 * As a data class, rows with equal fields compare equal, and copy() replaces chosen fields while
 * keeping the rest.
 */
data class TimelineRow(
    val key: String,
    val id: String,
    val caption: String,
    val video: Boolean,
    val sender: String = "",
    val outgoing: Boolean = false,
    val reply: String = "",
    val audioOnly: Boolean = false,
    val localFile: String = "",
    val delivery: String = "",
    val image: Boolean = false,
    val captions: String = "",
    val videoMessage: Boolean = false,
    val untimedCaption: String = "",
    val searchTerm: String = "",
    val searchSelected: Boolean = false,
    val replyId: String = "",
    val canRetry: Boolean = false,
    val squareAvatar: Boolean = false,
    val speechText: String = "",
    val sourceVideo: Boolean = false,
    val senderAddress: String = "",
    val reactionSummary: String = "",
    val assistant: Boolean = false,
    val assistantSources: String = "",
    val assistantClipReferences: String = "",
)
