// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.transformer

import androidx.media3.common.MediaItem

class EditedMediaItem private constructor(
    internal val mediaItem: MediaItem,
    internal val removeVideo: Boolean,
    internal val effects: Effects
) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeVideo = false
        private var effects = Effects(emptyList(), emptyList())
        fun setRemoveVideo(removeVideo: Boolean) = apply { this.removeVideo = removeVideo }
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, removeVideo, effects)
    }
}
