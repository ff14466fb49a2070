/*
 * Reports reduced motion when the global animator duration scale is zero or below or animators are
 * disabled; a failed settings read counts as not reduced.
 */
package dev.alvevik.alpha

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings

object AlvevikMotion {
    fun reduced(context: Context): Boolean {
        val userReduced = runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f
        }.getOrDefault(false)
        return userReduced || !ValueAnimator.areAnimatorsEnabled()
    }
}
