/*
 * A `Drawable` that draws a checkmark at its top-left bounds, and draws nothing when `selected` is
 * false. The stroke takes the owner palette's text color, and its width is 1.75dp based on the
 * anchor's density.
 */
package dev.alvevik.alpha

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.widget.TextView

class AlvevikAppearanceSelectionMark(
    private val selected: Boolean,
    private val owner: AlvevikAppearance,
    private val anchor: TextView
) : Drawable() {
    override fun draw(canvas: Canvas) {
        if (!selected) return
        val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = owner.palette.text
            style = Paint.Style.STROKE
            strokeWidth = anchor.context.resources.displayMetrics.density * 1.75f
            strokeCap = Paint.Cap.ROUND
        }
        val x = bounds.left.toFloat()
        val y = bounds.top.toFloat()
        // The two segments share the dp point (6, 12). A short stroke runs down from (2, 8), then
        // a long stroke rises to (14, 3).
        canvas.drawLines(floatArrayOf(
            x + owner.dp(2), y + owner.dp(8), x + owner.dp(6), y + owner.dp(12),
            x + owner.dp(6), y + owner.dp(12), x + owner.dp(14), y + owner.dp(3)
        ), mark)
    }

    /**
     * Alpha and color filters are ignored. There is no intrinsic size, so the caller must set the
     * bounds.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(filter: ColorFilter?) = Unit
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
