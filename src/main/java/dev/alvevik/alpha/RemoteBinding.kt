package dev.alvevik.alpha

/** One assignable control gesture plus the action it dispatches. */
data class RemoteBinding(
    val control: Int,
    val gesture: RemoteGesture,
    val action: RemoteAction,
    val target: RemoteTarget? = null,
    /** Only allowed on the play/pause press binding. */
    val stopRecordingOnPress: Boolean = false,
) {
  init {
    // A target is present exactly when the action is OPEN_CHAT; every other action must leave it
    // null.
    require((action == RemoteAction.OPEN_CHAT) == (target != null))
    // The stop-recording flag is rejected unless this is the PLAY_PAUSE press binding.
    require(!stopRecordingOnPress || (action == RemoteAction.PLAY_PAUSE && gesture == RemoteGesture.PRESS))
  }
}
