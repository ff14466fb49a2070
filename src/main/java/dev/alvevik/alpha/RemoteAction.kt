/*
 * Names the remote commands for recording, playback, speed and chat navigation.
 */
package dev.alvevik.alpha

enum class RemoteAction {
    VIDEO,
    AUDIO,
    CANCEL_RECORDING,
    PLAY_PAUSE,
    STOP_PLAYBACK,
    SPEED_UP,
    SPEED_DOWN,
    NEXT_CHAT,
    PREVIOUS_CHAT,
    OPEN_CHAT,
    NEXT_UNREAD_CHAT,
    NEWEST,
    TOGGLE_NAMES,
    ANNOUNCE_CHAT,
}
