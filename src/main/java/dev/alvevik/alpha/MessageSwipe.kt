/*
 * Lets a message row slide sideways to trigger reply or share without fighting the list's vertical
 * scroll. Layout wraps the message view and decides in onInterceptTouchEvent whether a touch that
 * started on the message, outside protected areas, turns horizontal or vertical. Once horizontal
 * wins, it takes over the gesture, and onTouchEvent moves the message by translationX while onDraw
 * fades in a label. Releasing past 48dp calls reply for a left swipe or share for a right swipe.
 * attach only installs the callbacks, and message must be assigned before gestures have any
 * effect.
 */
package dev.alvevik.alpha

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * Contained horizontal message swipes. Rows opt in through [attach]; the
 * detector releases the gesture as soon as a vertical scroll begins.
 */
internal object MessageSwipe {
    fun attach(source: View, reply: () -> Unit, share: () -> Unit) {
        // Throws IllegalArgumentException when source is not a Layout.
        val root = requireNotNull(source as? Layout) {
            "Message swipe requires an explicit message-local Layout"
        }
        root.reply = reply
        root.share = share
    }

    class Layout(context: Context) : LinearLayout(context) {
        /**
         * Until this is assigned, interception returns false and reset and onDraw skip the
         * message.
         */
        lateinit var message: View
        /**
         * Receives down coordinates in this layout's space. Returning true keeps the gesture from
         * becoming eligible.
         */
        var protectedTouch: (Float, Float) -> Boolean = { _, _ -> false }
        var reply: () -> Unit = {}
        var share: () -> Unit = {}

        private val density = resources.displayMetrics.density
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * density }
        private val bounds = Rect()
        private val visibleBounds = Rect()
        private var downX = 0f
        private var downY = 0f
        private var eligible = false
        private var horizontal = false
        private var vertical = false
        private var moved = 0f

        init {
            // With clipping off, the shifted message can draw outside the layout's bounds.
            // setWillNotDraw(false) makes the LinearLayout call onDraw for the label.
            clipChildren = false
            clipToPadding = false
            setWillNotDraw(false)
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            if (!::message.isInitialized) return false
            when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every DOWN starts from a clean state. An eligible touch asks the parent not to
                // intercept until the direction is known.
                reset(false)
                downX = event.x; downY = event.y
                message.getHitRect(bounds)
                eligible = bounds.contains(event.x.toInt(), event.y.toInt()) &&
                    !protectedTouch(event.x, event.y)
                if (eligible) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Vertical wins when dy passes the slop and is at least dx, and it blocks any
                // later horizontal start. That hands the gesture back to the parent's scroll.
                if (!horizontal && abs(dy) > slop && abs(dy) >= abs(dx)) {
                    vertical = true
                    eligible = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                // Horizontal needs dx beyond the slop and above 1.2 times dy. With a slop of 16px,
                // dx 20 and dy 10 qualify, because 20 > 16 and 20 > 12.
                if (eligible && !vertical && abs(dx) > slop && abs(dx) > abs(dy) * 1.2f) {
                    // Cancels presses, long presses and text selection anywhere in the message
                    // tree, so the swipe does not also trigger them.
                    clearChildPress(message)
                    horizontal = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    update(dx)
                    // Returning true makes the children receive CANCEL and routes later events to
                    // onTouchEvent.
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN ->
                reset(false)
            // An UP during a horizontal swipe is left to onTouchEvent, which decides whether to
            // commit.
            MotionEvent.ACTION_UP -> if (!horizontal) reset(false)
            }
            return horizontal
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!horizontal) return super.onTouchEvent(event)
            when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> update(event.x - downX)
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN ->
                reset(false)
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // At density 2 the threshold is 96px. reset runs before the callback, so the
                // callback sees the state already cleared and the message sliding back.
                val commit = abs(dx) >= 48 * density
                reset(true)
                if (commit) (if (dx < 0) reply else share)()
            }
            }
            return true
        }

        private fun update(dx: Float) {
            message.animate().cancel()
            // Clamped to ±72dp. The label alpha in onDraw reaches full at 48dp, so at 24dp it is
            // about 127.
            moved = dx.coerceIn(-72 * density, 72 * density)
            message.translationX = moved
            invalidate()
        }

        private fun clearChildPress(view: View) {
            view.cancelLongPress()
            view.isPressed = false
            (view as? TextView)?.let { Selection.removeSelection(it.text as? Spannable ?: return@let) }
            if (view is ViewGroup) for (index in 0 until view.childCount) clearChildPress(view.getChildAt(index))
        }

        /** Clears the swipe state and moves the message back into place. */
        fun reset(animate: Boolean = false) {
            if (::message.isInitialized) {
                message.animate().cancel()
                if (animate && ValueAnimator.areAnimatorsEnabled()) {
                    message.animate().translationX(0f).setDuration(150).start()
                } else message.translationX = 0f
            }
            horizontal = false; vertical = false; eligible = false; moved = 0f
            parent?.requestDisallowInterceptTouchEvent(false)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (!horizontal || moved == 0f || !::message.isInitialized) return
            paint.color = AlvevikPalette.accent
            // Alpha grows linearly with the swipe distance until the 48dp commit point.
            paint.alpha = (255 * (abs(moved) / (48 * density)).coerceIn(0f, 1f)).toInt()
            val label = if (moved < 0) "↩ Reply" else "Share ↗"
            // The label follows the finger's start height but stays inside the visible part of the
            // row, so it stays on screen when a tall message is partly scrolled away. When nothing
            // is visible, it is not drawn.
            if (!getLocalVisibleRect(visibleBounds)) return
            val top = visibleBounds.top + 16 * density
            val bottom = (visibleBounds.bottom - 8 * density).coerceAtLeast(top)
            val baseline = downY.coerceIn(top, bottom)
            // The label sits in the gap the message leaves: near its left edge for a right swipe
            // and near its right edge for a left swipe.
            val x = if (moved > 0) message.left + 4 * density
                    else message.right - paint.measureText(label) - 4 * density
            canvas.drawText(label, x, baseline, paint)
        }

        override fun onDetachedFromWindow() {
            // Resetting on detach keeps a reused view from reappearing shifted or with a gesture
            // half-done.
            reset(false)
            super.onDetachedFromWindow()
        }
    }
}
