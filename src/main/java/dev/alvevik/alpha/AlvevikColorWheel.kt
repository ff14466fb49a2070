/*
 * A custom view that edits a caller-owned `hsv` array in place. The touch angle sets the hue
 * (`hsv[0]`) and the distance from center sets the saturation (`hsv[1]`); the brightness
 * (`hsv[2]`) is never written here. `onSizeChanged` builds the two shaders. `onDraw` paints them,
 * then places a marker from the array's current values. `onTouchEvent` writes the array, calls
 * `invalidate`, then calls `onChange`, so writes made elsewhere show only on the next redraw.
 */
package dev.alvevik.alpha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class AlvevikColorWheel(
    context: Context,
    private val hsv: FloatArray,
    private val onChange: () -> Unit
) : View(context) {
    private val hue = Paint(Paint.ANTI_ALIAS_FLAG)
    private val saturation = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    /**
     * The radius is half the smaller side minus 10dp, with a minimum of 1 px. At 300x200 px and
     * density 2 it is 100 - 20 = 80.
     */
    private val radius get() = (kotlin.math.min(width, height) / 2f - 10 * density).coerceAtLeast(1f)

    init {
        contentDescription = "Color wheel. Drag around to change hue, or toward the center for a softer color."
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The sweep starts at the positive x axis and turns clockwise on screen, with y pointing
        // down. This matches the `atan2` angle used on touch: red at 0°, yellow at 60°, and so on.
        hue.shader = SweepGradient(
            w / 2f, h / 2f,
            intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED),
            null
        )
        // The white-to-transparent overlay makes the center look white, which is saturation 0, and
        // leaves pure hues at the rim.
        saturation.shader = RadialGradient(
            w / 2f, h / 2f, radius,
            Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, radius, hue)
        canvas.drawCircle(cx, cy, radius, saturation)
        val angle = Math.toRadians(hsv[0].toDouble())
        // This mirrors the touch mapping. With hue 90 and saturation 0.5, the marker sits directly
        // below the center at half the radius.
        val x = cx + cos(angle).toFloat() * radius * hsv[1]
        val y = cy + sin(angle).toFloat() * radius * hsv[1]
        // The marker is three stacked discs: a black ring at 8dp, a white ring at 6dp and a 4dp
        // fill.
        marker.color = Color.BLACK
        canvas.drawCircle(x, y, 8 * density, marker)
        marker.color = Color.WHITE
        canvas.drawCircle(x, y, 6 * density, marker)
        // `HSVToColor` also uses `hsv[2]`, so the fill shows the current brightness too.
        marker.color = Color.HSVToColor(hsv)
        canvas.drawCircle(x, y, 4 * density, marker)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dx = event.x - width / 2f
        val dy = event.y - height / 2f
        val distance = hypot(dx, dy)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A press more than 10dp outside the wheel returns false, so no further events
                // arrive for that gesture.
                if (distance > radius + 10 * density) return false
                // This keeps a scrolling parent from taking over the drag.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> Unit
            // On release, the final position is still written after `performClick`, because
            // control falls through.
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
                performClick()
            }
            // Cancel returns before the update, so `hsv` keeps the last value applied.
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                return true
            }
            else -> return true
        }
        // Angle around the center sets the hue, distance from it sets the saturation.
        if (distance > 0) hsv[0] = ((Math.toDegrees(atan2(dy, dx).toDouble()) + 360) % 360).toFloat()
        // Saturation is clamped to 1. With radius 80, a distance of 40 gives 0.5 and 120 gives 1.
        // At the exact center the hue is left unchanged, because that point has no direction.
        hsv[1] = (distance / radius).coerceAtMost(1f)
        invalidate()
        // `onChange` runs on every press, move and release inside the wheel.
        onChange()
        return true
    }

    /**
     * This returns true whatever the base class reports, so a release always counts as a handled
     * click.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
