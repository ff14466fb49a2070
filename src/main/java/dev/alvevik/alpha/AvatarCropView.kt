/*
 * Provides a square photo cropper and helpers for avatar photos. AvatarCropView draws the bitmap
 * through an image matrix built from a fit scale times a pinch zoom, plus a pixel offset. Drags
 * and pinches change the zoom and offset, and updateTransform clamps the offset so that no gap
 * opens at the view's edges. crop puts that view in a dialog and, on confirmation, maps the view's
 * offset and scale back to a square region of the source bitmap. It then downsizes that region to
 * 512 px and encodes it as JPEG. show and decode paint a bitmap over a TextView and turn base64
 * text into a bitmap.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.io.ByteArrayOutputStream
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.min
import kotlin.math.roundToInt

private class AvatarCropView(activity: Activity, private val photo: Bitmap) : ImageView(activity) {
    private val transform = Matrix()
    /**
     * Multiplier on top of fitScale, kept between 1 and 5 by onScale. At 1 the shorter photo side
     * exactly spans the view width.
     */
    private var zoom = 1f
    /**
     * left and top hold the on-screen position of the photo's top-left corner in view pixels;
     * after updateTransform clamps them they are zero or negative.
     */
    private var left = 0f
    private var top = 0f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * True only while a single finger drags. A second pointer turns it off, so a pinch does not
     * also pan the photo.
     */
    private var dragging = false

    private val pinch =
        ScaleGestureDetector(
            activity,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val previous = zoom
                    zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
                    val change = zoom / previous
                    // Shifts the offset so the photo point under the pinch focus stays in place.
                    // For example, with focus 100, left 0 and zoom going from 1 to 2, left becomes
                    // 100 − 100·2 = −100.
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
     * Scale at which the shorter photo side fills the view width. For example, a 200 px view over
     * a 400×800 photo gives 0.5.
     */
    private val fitScale
        get() = width.toFloat() / min(photo.width, photo.height)

    private val photoScale
        get() = fitScale * zoom

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Centres the scaled photo in the new size; updateTransform then clamps the result.
        left = (w - photo.width * photoScale) / 2f
        top = (h - photo.height * photoScale) / 2f
        updateTransform()
    }

    // Keeps the photo covering the whole view, then applies scale and offset.
    private fun updateTransform() {
        val scale = photoScale
        // The range [view size − scaled size, 0] keeps the photo's edges outside the view. If the
        // scaled photo is smaller than the view along an axis, the range collapses to 0.
        left = left.coerceIn((width - photo.width * scale).coerceAtMost(0f), 0f)
        top = top.coerceIn((height - photo.height * scale).coerceAtMost(0f), 0f)
        transform.setScale(scale, scale)
        transform.postTranslate(left, top)
        imageMatrix = transform
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the pinch detector first, so zoom updates regardless of which branch
        // below runs.
        pinch.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_POINTER_UP -> {
                // When one of two fingers lifts, dragging resumes from the remaining finger's
                // position so the photo doesn't jump. If more than two fingers were down, dragging
                // stays off.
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
        // The view width divided by photoScale is the side of the visible square in photo pixels.
        // For example, a 200 px view at scale 0.5 shows a 400 px square.
        val size =
            (width / photoScale)
                .roundToInt()
                .coerceIn(1, min(photo.width, photo.height))
        // Screen offsets are negative, so negating them and dividing gives the crop's top-left in
        // photo pixels. The result is clamped to keep the square inside the bitmap.
        val x = (-left / photoScale).roundToInt().coerceIn(0, photo.width - size)
        val y = (-top / photoScale).roundToInt().coerceIn(0, photo.height - size)
        return Bitmap.createBitmap(photo, x, y, size, size)
    }
}

/** Profile and assistant photos: shown over a text avatar, decoded from base64, cropped square. */
object AvatarPhotos {
    /** The photo covers the avatar's initials; null shows the initials again. */
    fun show(avatar: TextView, photo: Bitmap?, round: Boolean = true) {
        avatar.foreground = photo?.let {
            RoundedBitmapDrawableFactory.create(avatar.resources, it).apply {
                // Non-round photos get corners with a radius of one sixth of the bitmap width.
                if (round) isCircular = true else cornerRadius = it.width / 6f
            }
        }
    }

    /**
     * Malformed base64 makes Base64.decode throw, which turns into null. decodeByteArray itself
     * returns null for bytes it cannot decode as an image.
     */
    fun decode(encoded: String): Bitmap? = runCatching {
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /** Lets the user choose a square part of [photo]; [done] gets it as a JPEG of at most 512 px. */
    fun crop(activity: Activity, photo: Bitmap, style: (AlertDialog) -> Unit, done: (ByteArray) -> Unit) {
        val view = AvatarCropView(activity, photo)
        // The crop view is a square of 70% of the screen width, and fitScale is computed from that
        // width.
        val size = (activity.resources.displayMetrics.widthPixels * 0.7f).roundToInt()
        val frame = android.widget.FrameLayout(activity).apply {
            addView(view, android.widget.FrameLayout.LayoutParams(size, size, android.view.Gravity.CENTER))
        }
        val dialog = AlertDialog.Builder(activity).setTitle("Crop photo").setView(frame)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Use photo") { _, _ ->
                val square = view.croppedBitmap()
                // Only downscales: a square of 512 px or less is encoded at its own size, at JPEG
                // quality 85.
                val scaled = if (square.width > 512) Bitmap.createScaledBitmap(square, 512, 512, true) else square
                done(ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray())
            }
            .show()
        // style runs after show(), once the dialog's views have been created.
        style(dialog)
    }
}
