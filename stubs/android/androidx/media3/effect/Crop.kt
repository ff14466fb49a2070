// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.effect

import androidx.media3.common.Effect

/** Keeps the part of the frame between the given normalised coordinates (-1 to 1). */
class Crop(internal val left: Float, internal val right: Float, internal val bottom: Float, internal val top: Float) : Effect
