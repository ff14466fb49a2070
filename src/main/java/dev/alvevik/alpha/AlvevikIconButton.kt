/*
 * Draws a line icon, chosen by a string key, on a round clickable view that is at least 48dp
 * square. refreshPalette builds the oval ripple background from AlvevikPalette colours. onDraw
 * reads the palette again on every draw, so one refreshPalette call after a palette change updates
 * both the background and the strokes. changeIcon swaps the key and the accessible label together.
 * Every glyph is drawn in a 48-unit coordinate box that is scaled to the view's smaller side and
 * centred.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Minimal 48dp icon button with an explicit accessible name. */
class AlvevikIconButton(
    context: Context,
    var icon: String,
    label: String,
    private val accent: Boolean = false
) : View(context) {
    /**
     * This Paint is shared by all draws, so onDraw resets its colour, style, width, cap and join
     * every time; the "more" icon switches it to FILL, and without the reset that fill would carry
     * into the next icon.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        contentDescription = label
        isClickable = true
        isFocusable = true
        refreshPalette()
        // Converts 48dp to pixels, for example 96 px at density 2.0; toInt truncates any fraction.
        val size = (48 * resources.displayMetrics.density).toInt()
        minimumWidth = size
        minimumHeight = size
    }
    fun refreshPalette() {
        // An opaque oval is the ripple's mask, so the pressed ripple keeps to the oval also when
        // the content oval is transparent.
        val background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Accent buttons get a filled oval, while the others stay transparent so only the
            // ripple shows.
            setColor(if (accent) AlvevikPalette.accent else Color.TRANSPARENT)
        }
        setBackground(
            RippleDrawable(
                ColorStateList.valueOf(AlvevikPalette.pressed), background,
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) },
            )
        )
        // Redraws because the icon stroke color also comes from AlvevikPalette.
        invalidate()
    }
    /**
     * Updating the label together with the key keeps the spoken name matching the drawn glyph; the
     * invalidate triggers a redraw with the new key.
     */
    fun changeIcon(value: String, label: String) {
        icon = value
        contentDescription = label
        invalidate()
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.save()
        // Worked example: a 120 by 96 view gives a scale of 2 and an x offset of (120 - 96) / 2 =
        // 12 with a y offset of 0, so the 48-unit box becomes a centred 96 px square.
        val scale = min(width, height) / 48f
        canvas.translate((width - 48 * scale) / 2, (height - 48 * scale) / 2)
        canvas.scale(scale, scale)
        // On accent buttons the stroke uses accentText so it stands out against the filled accent
        // oval.
        paint.color = if (accent) AlvevikPalette.accentText else AlvevikPalette.text
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.75f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // The focus ring has radius 22 inside the 48-unit box and is drawn only while focused and
        // not pressed; on accent buttons it uses accentText because the fill is already the accent
        // colour.
        if (isFocused && !isPressed) {
            // Saving and restoring the colour lets the glyph below keep its normal stroke colour
            // after the ring.
            val original = paint.color
            paint.color = if (accent) AlvevikPalette.accentText else AlvevikPalette.accent
            canvas.drawCircle(24f, 24f, 22f, paint)
            paint.color = original
        }
        // The alpha is set after the colour because setting a colour also replaces its alpha; 115
        // of 255 leaves disabled icons at about 45% opacity.
        paint.alpha = if (isEnabled) 255 else 115
        // A key that matches no branch draws no glyph, leaving only the background and any focus
        // ring.
        when (icon) {
            "reply" -> canvas.drawPath(Path().apply {
                moveTo(22f, 15f); lineTo(13f, 23f); lineTo(22f, 30f)
                moveTo(14f, 23f); cubicTo(30f, 19f, 35f, 26f, 35f, 34f)
            }, paint)
            "chevron" -> {
                canvas.drawLine(20f, 15f, 29f, 24f, paint)
                canvas.drawLine(29f, 24f, 20f, 33f, paint)
            }
            "down" -> {
                canvas.drawLine(24f, 14f, 24f, 31f, paint)
                canvas.drawLine(18f, 25f, 24f, 31f, paint)
                canvas.drawLine(24f, 31f, 30f, 25f, paint)
                canvas.drawLine(17f, 35f, 31f, 35f, paint)
            }
            "attach" -> {
                canvas.drawRoundRect(14f, 14f, 34f, 34f, 6f, 6f, paint)
                canvas.drawLine(24f, 19f, 24f, 29f, paint)
                canvas.drawLine(19f, 24f, 29f, 24f, paint)
            }
            "record" -> {
                canvas.drawRoundRect(13f, 15f, 35f, 33f, 5f, 5f, paint)
                canvas.drawCircle(24f, 24f, 5f, paint)
                canvas.drawLine(31f, 13f, 34f, 13f, paint)
            }
            "audio" -> {
                canvas.drawRoundRect(20f, 12f, 28f, 29f, 4f, 4f, paint)
                canvas.drawArc(16f, 19f, 32f, 34f, 0f, 180f, false, paint)
                canvas.drawLine(24f, 34f, 24f, 38f, paint)
                canvas.drawLine(19f, 38f, 29f, 38f, paint)
            }
            "send" -> {
                canvas.drawPath(Path().apply { moveTo(16f, 28f); lineTo(24f, 17f); lineTo(32f, 28f) }, paint)
                canvas.drawLine(24f, 18f, 24f, 34f, paint)
            }
            "pin" -> {
                canvas.drawPath(Path().apply { moveTo(18f, 12f); lineTo(31f, 12f); lineTo(29f, 25f); lineTo(34f, 29f); lineTo(14f, 29f); lineTo(19f, 25f); close(); moveTo(24f, 29f); lineTo(24f, 38f) }, paint)
            }
            "person" -> {
                canvas.drawCircle(24f, 18f, 5f, paint)
                // The arc runs from 180 to 360 degrees and passes through 270, so it draws only
                // the upper half of the oval, below the head.
                canvas.drawArc(13f, 26f, 35f, 42f, 180f, 180f, false, paint)
            }
            "edit" -> canvas.drawPath(Path().apply { moveTo(14f, 34f); lineTo(16f, 26f); lineTo(30f, 12f); lineTo(36f, 18f); lineTo(22f, 32f); close(); moveTo(26f, 16f); lineTo(32f, 22f) }, paint)
            "copy" -> {
                canvas.drawRoundRect(19f, 18f, 35f, 36f, 2f, 2f, paint)
                canvas.drawPath(Path().apply { moveTo(29f, 13f); lineTo(13f, 13f); lineTo(13f, 30f) }, paint)
            }
            "file" -> canvas.drawPath(Path().apply { moveTo(16f, 12f); lineTo(27f, 12f); lineTo(34f, 19f); lineTo(34f, 36f); lineTo(16f, 36f); close(); moveTo(27f, 12f); lineTo(27f, 19f); lineTo(34f, 19f) }, paint)
            "gallery" -> {
                canvas.drawRoundRect(13f, 14f, 35f, 34f, 4f, 4f, paint)
                canvas.drawCircle(20f, 21f, 2f, paint)
                canvas.drawPath(Path().apply { moveTo(14f, 30f); lineTo(23f, 24f); lineTo(28f, 28f); lineTo(32f, 24f); lineTo(35f, 28f) }, paint)
            }
            "link" -> {
                canvas.drawRoundRect(12f, 19f, 27f, 29f, 5f, 5f, paint)
                canvas.drawRoundRect(22f, 19f, 37f, 29f, 5f, 5f, paint)
            }
            "play" -> canvas.drawPath(Path().apply { moveTo(18f, 14f); lineTo(33f, 24f); lineTo(18f, 34f); close() }, paint)
            "back" -> {
                canvas.drawLine(29f, 15f, 20f, 24f, paint)
                canvas.drawLine(20f, 24f, 29f, 33f, paint)
            }
            "close" -> {
                canvas.drawLine(18f, 18f, 30f, 30f, paint)
                canvas.drawLine(30f, 18f, 18f, 30f, paint)
            }
            "settings" -> {
                canvas.drawCircle(24f, 24f, 9f, paint)
                canvas.drawCircle(24f, 24f, 3f, paint)
                // Draws eight spokes at 45-degree steps from radius 9 to 13; for example, it = 2
                // gives an angle of PI/2 and a line from (24, 33) to (24, 37).
                repeat(8) {
                    val angle = it * PI / 4
                    canvas.drawLine(
                        (24 + 9 * cos(angle)).toFloat(),
                        (24 + 9 * sin(angle)).toFloat(),
                        (24 + 13 * cos(angle)).toFloat(),
                        (24 + 13 * sin(angle)).toFloat(),
                        paint
                    )
                }
            }
            "assistant" -> {
                canvas.drawRoundRect(13f, 17f, 35f, 35f, 4f, 4f, paint)
                canvas.drawLine(24f, 11f, 24f, 17f, paint)
                canvas.drawCircle(19f, 24f, 1f, paint)
                canvas.drawCircle(29f, 24f, 1f, paint)
                canvas.drawLine(20f, 30f, 28f, 30f, paint)
            }
            "more" -> {
                // FILL stays in effect only for this draw, since the style is set back to STROKE
                // at the start of onDraw.
                paint.style = Paint.Style.FILL
                // Draws three 4 by 3 bars centred on x = 24 at y = 16, 24 and 32.
                listOf(16f,24f,32f).forEach { canvas.drawRoundRect(22f, it - 1.5f, 26f, it + 1.5f, 1f, 1f, paint) }
            }
            "eraser" -> canvas.drawPath(Path().apply { moveTo(13f,26f); lineTo(26f,13f); lineTo(35f,22f); lineTo(24f,33f); lineTo(20f,33f); close(); moveTo(20f,19f); lineTo(29f,28f); moveTo(24f,33f); lineTo(36f,33f) }, paint)
            "delete" -> {
                canvas.drawLine(14f, 17f, 34f, 17f, paint)
                canvas.drawRoundRect(17f, 17f, 31f, 36f, 2f, 2f, paint)
                canvas.drawLine(21f, 12f, 27f, 12f, paint)
                canvas.drawLine(22f, 22f, 22f, 31f, paint)
                canvas.drawLine(27f, 22f, 27f, 31f, paint)
            }
            "share" -> {
                canvas.drawLine(18f, 24f, 31f, 16f, paint)
                canvas.drawLine(18f, 24f, 31f, 32f, paint)
                listOf(16f to 24f, 33f to 15f, 33f to 33f).forEach{canvas.drawCircle(it.first,it.second,3f,paint)}
            }
            "group" -> {
                canvas.drawCircle(21f,18f,5f,paint); canvas.drawArc(11f,26f,31f,42f,180f,180f,false,paint)
                canvas.drawArc(26f,13f,36f,23f,-90f,180f,false,paint); canvas.drawArc(25f,26f,39f,40f,-90f,90f,false,paint)
            }
            "block" -> { canvas.drawCircle(24f,24f,12f,paint); canvas.drawLine(16f,16f,32f,32f,paint) }
            "bell", "quiet" -> {
                canvas.drawPath(Path().apply { moveTo(15f,31f); lineTo(18f,26f); lineTo(18f,19f); cubicTo(18f,10f,30f,10f,30f,19f); lineTo(30f,26f); lineTo(33f,31f); close() }, paint)
                canvas.drawArc(21f,32f,27f,38f,0f,180f,false,paint)
                if (icon=="quiet") canvas.drawLine(12f,12f,36f,36f,paint)
            }
            "clock" -> { canvas.drawCircle(24f,24f,12f,paint); canvas.drawLine(24f,17f,24f,24f,paint); canvas.drawLine(24f,24f,30f,28f,paint) }
            "check" -> canvas.drawPath(Path().apply { moveTo(13f,24f); lineTo(21f,32f); lineTo(35f,16f) }, paint)
            "refresh" -> {
                // The arc starts at 45 degrees and sweeps 290 clockwise to 335, leaving a
                // 70-degree gap on the right; the arrowhead sits at the upper end of that gap.
                canvas.drawArc(13f,13f,35f,35f,45f,290f,false,paint)
                canvas.drawPath(Path().apply { moveTo(34f,13f); lineTo(34f,21f); lineTo(26f,21f) }, paint)
            }
            "search" -> {
                canvas.drawCircle(21f,21f,7f,paint)
                canvas.drawLine(26f,26f,34f,34f,paint)
            }
        }
        // Restoring to the saved count undoes the translate and scale for any drawing that
        // follows.
        canvas.restoreToCount(save)
    }
}
