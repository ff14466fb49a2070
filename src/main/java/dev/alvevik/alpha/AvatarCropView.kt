package dev.alvevik.alpha

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.min
import kotlin.math.roundToInt

private class AvatarCropView(activity: Activity, private val photo: Bitmap) : ImageView(activity) {
    private val transform = Matrix()
    private var zoom = 1f
    private var left = 0f
    private var top = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    private val pinch =
        ScaleGestureDetector(
            activity,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val previous = zoom
                    // Zoom is clamped to 1..5 before the ratio is taken, so the focus point stays
                    // fixed. Example: zoom 4, factor 2 gives 5, change 1.25; focusX 100, left -200
                    // gives left -275.
                    zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
                    val change = zoom / previous
                    left = detector.focusX - (detector.focusX - left) * change
                    top = detector.focusY - (detector.focusY - top) * change
                    updateTransform()
                    return true
                }
            },
        )

    init {
        scaleType = ScaleType.MATRIX
        setImageBitmap(photo)
        contentDescription = "Square photo crop. Pinch to zoom and drag to reposition."
    }

    /**
     * At zoom 1 the photo's shorter side spans the view width. Example: a 2000x1500 photo in a 600
     * px view gives 0.4.
     */
    private val fitScale
        get() = width.toFloat() / min(photo.width, photo.height)

    private val photoScale
        get() = fitScale * zoom

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Centres the scaled photo whenever the view is resized.
        left = (w - photo.width * photoScale) / 2f
        top = (h - photo.height * photoScale) / 2f
        updateTransform()
    }

    // Keeps the photo covering the whole view, then applies scale and offset.
    private fun updateTransform() {
        val scale = photoScale
        // Offsets stay between (view size minus scaled size) and 0, so the photo always covers the
        // view. Example: width 600, scaled width 1000 keeps left in -400..0.
        left = left.coerceIn((width - photo.width * scale).coerceAtMost(0f), 0f)
        top = top.coerceIn((height - photo.height * scale).coerceAtMost(0f), 0f)
        transform.setScale(scale, scale)
        transform.postTranslate(left, top)
        imageMatrix = transform
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The pinch detector sees every event first, including moves that are not dragged.
        pinch.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = true
            }
            // A second finger stops dragging, so the pan does not jump while pinching.
            MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_POINTER_UP -> {
                // Continues from the finger that stays down; dragging resumes only when two
                // fingers drop to one.
                val remainingPointer = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remainingPointer)
                lastY = event.getY(remainingPointer)
                dragging = event.pointerCount == 2
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging && event.pointerCount == 1) {
                    left += event.x - lastX
                    top += event.y - lastY
                    lastX = event.x
                    lastY = event.y
                    updateTransform()
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    fun croppedBitmap(): Bitmap {
        // The view width is converted back into photo pixels. Example: width 600 at photoScale 0.8
        // gives a 750 px square; left -400 gives x 500.
        val size =
            (width / photoScale)
                .roundToInt()
                .coerceIn(1, min(photo.width, photo.height))
        val x = (-left / photoScale).roundToInt().coerceIn(0, photo.width - size)
        val y = (-top / photoScale).roundToInt().coerceIn(0, photo.height - size)
        return Bitmap.createBitmap(photo, x, y, size, size)
    }
}
