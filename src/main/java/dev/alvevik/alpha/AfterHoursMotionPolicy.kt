/*
 * Pure mode rules: choose picks a rendering mode from the user and system settings, capped by the
 * measured mode, and afterWindow steps that measured mode down one level after a poor sample
 * window.
 */
package dev.alvevik.alpha

object AfterHoursMotionPolicy {
    fun choose(
        afterHours: Boolean,
        motionRequested: Boolean,
        reducedMotion: Boolean,
        batterySaver: Boolean,
        performance: AfterHoursBackgroundView.Mode,
    ): AfterHoursBackgroundView.Mode = when {
        !afterHours -> AfterHoursBackgroundView.Mode.DISABLED
        !motionRequested || reducedMotion || batterySaver -> AfterHoursBackgroundView.Mode.STILL
        else -> performance
    }

    fun afterWindow(
        current: AfterHoursBackgroundView.Mode,
        averageDrawNanos: Long,
        lateFrames: Int,
        samples: Int,
    ): AfterHoursBackgroundView.Mode {
        // A window is poor if the average draw time exceeds 12 ms, or if over a third of 60 or
        // more samples ran late, for example 21 late out of 60.
        val poor = averageDrawNanos > 12_000_000L ||
            (samples >= 60 && lateFrames * 3 > samples)
        return if (!poor) current else when (current) {
            AfterHoursBackgroundView.Mode.FULL -> AfterHoursBackgroundView.Mode.LIGHT
            AfterHoursBackgroundView.Mode.LIGHT -> AfterHoursBackgroundView.Mode.STILL
            else -> current
        }
    }
}
