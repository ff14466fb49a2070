/*
 * Smoothing settings; work runs only for sensitivity 0.25–2, attack 30–60, release 150–220.
 */
package dev.alvevik.alpha

data class CurtainEnvelopeProfile(
    val sensitivity: Float = 1f,
    val attackMs: Int = 45,
    val releaseMs: Int = 180
) {
    internal fun valid() =
        sensitivity.isFinite() && sensitivity in .25f..2f &&
                attackMs in 30..60 && releaseMs in 150..220
}
