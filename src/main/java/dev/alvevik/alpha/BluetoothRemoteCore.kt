/*
 * Gives each RemoteAction a fixed English label for display. The when is an expression over the
 * enum, so it must cover every constant, and adding an action without a label fails to compile.
 */
package dev.alvevik.alpha

val RemoteAction.label: String get() = when (this) {
    RemoteAction.VIDEO -> "Record/send video"
    RemoteAction.AUDIO -> "Record/send audio"
    RemoteAction.CANCEL_RECORDING -> "Cancel recording without sending"
    RemoteAction.PLAY_PAUSE -> "Play/pause message sequence"
    RemoteAction.STOP_PLAYBACK -> "Stop playback"
    RemoteAction.SPEED_UP -> "Playback speed up"
    RemoteAction.SPEED_DOWN -> "Playback speed down"
    RemoteAction.NEXT_CHAT -> "Next chat"
    RemoteAction.PREVIOUS_CHAT -> "Previous chat"
    RemoteAction.OPEN_CHAT -> "Open chat"
    RemoteAction.NEXT_UNREAD_CHAT -> "Next chat with unread messages"
    RemoteAction.NEWEST -> "Jump to newest"
    RemoteAction.TOGGLE_NAMES -> "Toggle chat-name announcements"
    RemoteAction.ANNOUNCE_CHAT -> "Announce current chat"
}
