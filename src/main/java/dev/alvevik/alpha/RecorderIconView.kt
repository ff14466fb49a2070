/*
 * Draws a round clickable recorder button whose glyph, picked by a string key, is painted on a
 * 48-unit grid scaled to fit the view. The constructor sets an oval ripple background and a 48 dp
 * minimum size. onDraw scales the canvas, resets the paint, adds a focus ring, draws the glyph and
 * restores the canvas. Unknown keys draw only the background.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

class RecorderIconView(
    context: Context,
    private val glyph: String,
    description: String,
    backgroundColor: Int,
    private val foreground: Int,
) : View(context) {
    /**
     * Reused across frames; onDraw resets colour, width and style each time, so a FILL left by one
     * glyph never leaks into the next frame.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = description
        isClickable = true
        isFocusable = true
        // Using this oval as both content and mask keeps the ripple inside the circle.
        val shape = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(backgroundColor)
        }
        background = RippleDrawable(
            ColorStateList.valueOf(AlvevikPalette.pressed),
            shape,
            shape,
        )
        // 48 dp in pixels, truncated, so density 2.75 gives 132.
        minimumWidth = (48 * resources.displayMetrics.density).toInt()
        minimumHeight = minimumWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val saved = canvas.save()
        // A 120 × 96 px view gives scale 2 and a centring offset of (12, 0).
        val scale = minOf(width, height) / 48f
        canvas.translate((width - 48 * scale) / 2, (height - 48 * scale) / 2)
        canvas.scale(scale, scale)
        paint.color = foreground
        // The width is in grid units, so it becomes 3.5 px at scale 2.
        paint.strokeWidth = 1.75f
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        if (isFocused && !isPressed) {
            val original = paint.color
            paint.color = foreground
            canvas.drawCircle(24f, 24f, 22f, paint)
            paint.color = original
        }
        // Assigning the colour above resets alpha every frame, so the disabled dimming to 115/255
        // never carries over to the next frame; the focus ring, drawn earlier, is not dimmed.
        paint.alpha = if (isEnabled) 255 else 115
        when (glyph) {
            "play" -> {
                paint.style = Paint.Style.FILL
                canvas.drawPath(
                    Path().apply {
                        moveTo(20f, 16f)
                        lineTo(32f, 24f)
                        lineTo(20f, 32f)
                        close()
                    },
                    paint,
                )
            }
            "stop" -> {
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(17f, 17f, 31f, 31f, 3f, 3f, paint)
            }
            "lock" -> drawLock(canvas, 14f)
            "upLock" -> {
                drawLock(canvas, 9f)
                drawSegment(canvas, 24f, 37f, 24f, 29f)
                drawSegment(canvas, 20f, 33f, 24f, 29f)
                drawSegment(canvas, 24f, 29f, 28f, 33f)
            }
            "leftCancel" -> {
                drawSegment(canvas, 12f, 19f, 22f, 29f)
                drawSegment(canvas, 22f, 19f, 12f, 29f)
                drawSegment(canvas, 37f, 24f, 27f, 24f)
                drawSegment(canvas, 31f, 20f, 27f, 24f)
                drawSegment(canvas, 27f, 24f, 31f, 28f)
            }
            "left" -> {
                drawSegment(canvas, 31f, 24f, 17f, 24f)
                drawSegment(canvas, 23f, 18f, 17f, 24f)
                drawSegment(canvas, 17f, 24f, 23f, 30f)
            }
            "audio" -> {
                // The 0° to 180° arc sweeps through the bottom, forming the microphone's stand
                // under its capsule.
                canvas.drawRoundRect(20f, 13f, 28f, 28f, 4f, 4f, paint)
                canvas.drawArc(16f, 20f, 32f, 34f, 0f, 180f, false, paint)
                drawSegment(canvas, 24f, 34f, 24f, 38f)
                drawSegment(canvas, 20f, 38f, 28f, 38f)
            }
            "flip" -> {
                canvas.drawRoundRect(15f, 18f, 33f, 31f, 4f, 4f, paint)
                canvas.drawCircle(24f, 24.5f, 3.5f, paint)
                // A 100° arc across the top, starting at 205°; the two segments that follow form
                // an arrowhead at its right end.
                canvas.drawArc(11f, 10f, 37f, 36f, 205f, 100f, false, paint)
                drawSegment(canvas, 30f, 11f, 34f, 13f)
                drawSegment(canvas, 34f, 13f, 32f, 17f)
            }
            "send" -> {
                canvas.drawPath(
                    Path().apply {
                        moveTo(16f, 27f)
                        lineTo(24f, 17f)
                        lineTo(32f, 27f)
                    },
                    paint,
                )
                drawSegment(canvas, 24f, 18f, 24f, 34f)
            }
            "close" -> {
                drawSegment(canvas, 18f, 18f, 30f, 30f)
                drawSegment(canvas, 30f, 18f, 18f, 30f)
            }
        }
        // Drops the translate and scale before returning.
        canvas.restoreToCount(saved)
    }

    private fun drawLock(canvas: Canvas, top: Float) {
        // The arc is the upper half of an 8 × 12 oval, so its ends meet the body's top edge at top
        // + 6.
        canvas.drawRoundRect(18f, top + 6, 30f, top + 17, 3f, 3f, paint)
        canvas.drawArc(20f, top, 28f, top + 12, 180f, 180f, false, paint)
    }

    private fun drawSegment(canvas: Canvas, x: Float, y: Float, x1: Float, y1: Float) {
        canvas.drawLine(x, y, x1, y1, paint)
    }
}
