// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.transformer

/** What an export was made from, as the listener receives it. */
class Composition internal constructor(internal val editedMediaItem: EditedMediaItem)
