/*
 * Draws a vertical track with a round thumb and reports the drag position as a 0-to-1 fraction
 * through onScrub. A boolean flag is true when the gesture ends by release or cancel. The track is
 * inset by half the view width at each end so the thumb stays inside the view. Progress starts at
 * 1, which places the thumb at the bottom.
 */
package dev.alvevik.alpha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class DateRail(context: Context) : View(context) {
    var onScrub: ((Float, Boolean) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x9955657A.toInt()
    }

    private var progress = 1f

    init {
        isClickable = true
        contentDescription = "Date rail. Drag up for older dates or down for newer dates."
    }

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        // This is the distance the thumb centre can move; nothing is drawn unless the view is
        // taller than it is wide.
        val travel = height - width.toFloat()
        if (travel <= 0f) return
        canvas.drawRoundRect(x - 2f, x, x + 2f, height - x, 2f, 2f, paint)
        canvas.drawCircle(x, x + progress * travel, x / 2.5f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val half = width / 2f
        if (height <= width) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Keeps a scrolling parent from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
                // For example, with width 40 and height 240, a touch at y 120 gives (120 - 20) /
                // 200 = 0.5.
                progress = ((event.y - half) / (height - width)).coerceIn(0f, 1f)
                invalidate()
                onScrub?.invoke(progress, event.actionMasked == MotionEvent.ACTION_UP)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancel reports the last progress as final, so listeners still see the gesture
                // end.
                onScrub?.invoke(progress, true)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
