/*
 * Draws a square avatar about half the view's smaller side, centred and nudged upward: a set photo
 * is center-cropped into a rounded square, otherwise a filled rounded tile shows a stroked face
 * glyph with an antenna. Assigning photo invalidates the view so it redraws.
 */
package dev.alvevik.alpha

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class AssistantAvatarView(context: Context) : View(context) {
    var photo: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bounds = RectF()
    private val clip = Path()
    private val crop = Rect()

    init {
        // Skipped by accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a 200×100 view gives side 48, left 76 and top 26 minus 2.88, which is 23.12.
        val side = min(width, height) * 0.48f
        val left = (width - side) / 2f
        val top = (height - side) / 2f - side * 0.06f
        bounds.set(left, top, left + side, top + side)

        var count = 0
        photo?.let { photo ->
            clip.reset()
            clip.addRoundRect(bounds, side * 0.16f, side * 0.16f, Path.Direction.CW)
            count = canvas.save()
            canvas.clipPath(clip)
            // Takes the largest centred square of the photo, e.g. 300×200 crops to (50, 0, 250,
            // 200).
            val source = min(photo.width, photo.height)
            crop.set(
                (photo.width - source) / 2,
                (photo.height - source) / 2,
                (photo.width + source) / 2,
                (photo.height + source) / 2
            )
            canvas.drawBitmap(photo, crop, bounds, paint)
            canvas.restoreToCount(count)
            return
        }

        paint.style = Paint.Style.FILL
        paint.color = AlvevikPalette.selection
        canvas.drawRoundRect(bounds, side * 0.24f, side * 0.24f, paint)
        count = canvas.save()
        canvas.translate(left, top)
        // The glyph is drawn on a 48-unit grid scaled to side, so the 1.75 stroke width scales
        // with it.
        canvas.scale(side / 48f, side / 48f)
        paint.color = AlvevikPalette.accent
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.75f
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawRoundRect(11f, 16f, 37f, 36f, 5f, 5f, paint)
        canvas.drawLine(24f, 10f, 24f, 16f, paint)
        canvas.drawCircle(18f, 24f, 1f, paint)
        canvas.drawCircle(30f, 24f, 1f, paint)
        canvas.drawLine(19f, 30f, 29f, 30f, paint)
        canvas.restoreToCount(count)
    }
}
