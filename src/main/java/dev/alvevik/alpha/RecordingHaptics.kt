/*
 * Plays short vibration cues for recording start, lock and cancel, gated by a preference that
 * defaults to on. Each public call goes through request. request builds the effect and vibrates
 * with media usage attributes suited to the API level. On success it logs the cue's lowercase name
 * in a 32-entry history that is exposed as a copy.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class RecordingHaptics(
    context: Context,
    private val preferences: SharedPreferences,
) {
    /**
     * Null when the service is absent, which makes every cue return false.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    private val dispatched = ArrayDeque<String>()

    internal val dispatchedEvents: List<String> get() = dispatched.toList()

    var enabled: Boolean
        get() = preferences.getBoolean(PREFERENCE_KEY, true)
        set(value) {
            preferences.edit().putBoolean(PREFERENCE_KEY, value).apply()
            // Turning cues off also stops any vibration in progress.
            if (!value) runCatching { vibrator?.cancel() }
        }

    fun recordingStarted(): Boolean = request(Cue.START)

    fun recordingLocked(): Boolean = request(Cue.LOCK)

    fun recordingCancelled(): Boolean = request(Cue.CANCEL)

    private fun request(cue: Cue): Boolean {
        val motor = vibrator ?: return false
        if (!enabled || !motor.hasVibrator()) return false
        val effect = when (cue) {
            Cue.START -> VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)
            Cue.LOCK -> VibrationEffect.createOneShot(160, VibrationEffect.DEFAULT_AMPLITUDE)
            // No initial delay, 100 ms on, 70 off, 100 on, and no repeat: 270 ms in all.
            Cue.CANCEL -> VibrationEffect.createWaveform(
                longArrayOf(0, 100, 70, 100),
                -1,
            )
        }
        // Returns true only if vibrate did not throw, and the history records only those cues.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                motor.vibrate(
                    effect,
                    VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_MEDIA)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                motor.vibrate(
                    effect,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            // Drops the oldest entry first, so the history never exceeds 32.
            if (dispatched.size == 32) dispatched.removeFirst()
            dispatched.addLast(cue.name.lowercase())
            true
        }.getOrDefault(false)
    }

    enum class Cue { START, LOCK, CANCEL }

    companion object {
        const val PREFERENCE_KEY = "recordingVibration"
    }
}
