/*
 * Holds a fixed-interval energy curve and reads any position by linear interpolation between its
 * two neighbouring samples, clamped to 0..1. An empty curve, or a position at or past durationMs,
 * gives 0.
 */
package dev.alvevik.alpha

class CurtainEnergyTrack(
    val audioGenerationKey: String,
    val durationMs: Long,
    val intervalMs: Int,
    private val samples: FloatArray
) {
    val sampleCount: Int get() = samples.size
    val complete = true

    fun energyAt(positionMs: Long): Float {
        if (samples.isEmpty() || positionMs >= durationMs) return 0f
        // Example: with intervalMs 20, position 50 gives sample 2.5, which blends samples 2 and 3
        // at fraction 0.5.
        val sample = positionMs.coerceAtLeast(0) / intervalMs.toDouble()
        val left = sample.toInt().coerceAtMost(samples.lastIndex)
        val right = (left + 1).coerceAtMost(samples.lastIndex)
        val fraction = (sample - left).toFloat()
        return (samples[left] + (samples[right] - samples[left]) * fraction).coerceIn(0f, 1f)
    }

    internal val byteCount get() = samples.size * Float.SIZE_BYTES + 256
}
