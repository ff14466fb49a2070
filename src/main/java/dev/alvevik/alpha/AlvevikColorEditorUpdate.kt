/*
 * A `() -> Unit` object that forwards its captured editor state to
 * `AlvevikAppearance.updatePreview`. The `active` `IntRef` and the `hsv` array are shared
 * references, so each call sees their current values rather than copies.
 */
package dev.alvevik.alpha

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AlvevikColorEditorUpdate(
    private val active: Ref.IntRef,
    private val outgoing: Boolean,
    private val hsv: FloatArray,
    private val owner: AlvevikAppearance,
    private val accentPreview: TextView,
    private val outgoingPreview: TextView,
    private val incomingPreview: TextView,
    private val inputPreview: TextView
) : () -> Unit {
    override fun invoke(): Unit = AlvevikAppearance.updatePreview(
        active, outgoing, hsv, owner, accentPreview, outgoingPreview, incomingPreview, inputPreview
    )
}
