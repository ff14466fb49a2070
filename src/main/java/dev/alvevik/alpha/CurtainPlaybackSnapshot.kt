/*
 * An immutable record of position, optional energy, and playing and ready flags.
 */
package dev.alvevik.alpha

data class CurtainPlaybackSnapshot(
    val positionMs: Long,
    val energy: Float?,
    val playing: Boolean,
    val ready: Boolean = true
)
