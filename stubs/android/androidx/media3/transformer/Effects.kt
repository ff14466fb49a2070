// Stand-in for the media3 transformer/effect (androidx.media3), which is not served here: only what InlineRecorder calls.
package androidx.media3.transformer

import androidx.media3.common.Effect
import androidx.media3.common.audio.AudioProcessor

/** Of the video effects the stand-in Transformer applies Crop; audio processors are not applied. */
class Effects(internal val audioProcessors: List<AudioProcessor>, internal val videoEffects: List<Effect>)
