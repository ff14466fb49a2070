/*
 * Maps a signed jog displacement in dp to a signed scroll speed, with a 6 dp dead zone and
 * quadratic growth.
 */
package dev.alvevik.alpha

import kotlin.math.abs

object JogHistory {
    fun pixelsPerSecond(displacementDp: Float, viewportPx: Int, density: Float): Float {
        val raw = abs(displacementDp)
        if (viewportPx <= 0 || raw <= 6f) return 0f
        val amount = ((raw - 6f) / 114f).coerceIn(0f, 1f)
        val minimum = 24f * density
        val maximum = (viewportPx * 12f).coerceAtLeast(minimum)
        // For example, 63 dp gives amount 0.5, so the speed is a quarter of the way from minimum
        // to maximum.
        return (minimum + (maximum - minimum) * amount * amount).let { if (displacementDp < 0f) -it else it }
    }
}
