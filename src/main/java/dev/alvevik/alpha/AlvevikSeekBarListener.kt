/*
 * A seek bar listener that sets the brightness (`hsv[2]`) from the bar's progress. It then
 * refreshes the previews through `updatePreview`, using the same shared state the color editor's
 * callback carries.
 */
package dev.alvevik.alpha

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AlvevikSeekBarListener(
    private val hsv: FloatArray,
    private val active: Ref.IntRef,
    private val outgoing: Boolean,
    private val owner: AlvevikAppearance,
    private val accentPreview: TextView,
    private val outgoingPreview: TextView,
    private val incomingPreview: TextView,
    private val inputPreview: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // The progress is divided by 100, so 75 gives 0.75. `fromUser` is not checked, so changes
        // made in code also update the previews.
        hsv[2] = progress / 100f
        AlvevikAppearance.updatePreview(
            active, outgoing, hsv, owner, accentPreview, outgoingPreview, incomingPreview, inputPreview
        )
    }
    override fun onStartTrackingTouch(bar: SeekBar) = Unit
    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
