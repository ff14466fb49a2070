/*
 * Draws a held shuttle handle and, while it is held, a rail with a position mark, an anchor dot, a
 * travel dash and speed chevrons, and turns finger displacement into whole-pixel scroll deltas for
 * the host. Touch-down near the handle records the anchor and sets isScrubbing. Each move then
 * either stops the frame loop or schedules the animation-frame runnable, which multiplies velocity
 * by elapsed time. Release, cancel events, detach, focus loss and hiding all end in stopJog, which
 * resets the shared state. Accessibility scroll actions skip the jog and emit fixed steps.
 */
package dev.alvevik.alpha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs

/**
 * Held scrub strip at the trailing edge, working as a jog-shuttle.
 *
 * Hold the handle and drag away from the touch-down point. *Displacement*
 * from that point sets the scroll RATE - drag further, go faster - and a
 * still finger keeps the current speed. Returning to the anchor stops it.
 *
 * Rate is time-based (dp per second through [JogHistory]), not per display
 * frame: a 90 Hz phone does the same thing as a 60 Hz one.
 */
class DateRailView(context: Context) : View(context) {

    /** Position mark on the rail: 0 = top edge, 1 = bottom edge. */
    var progress = 1f
        set(value) {
            // Out-of-range values are clamped, so 1.4 draws the mark at the bottom edge; every
            // assignment redraws, even when the value is unchanged.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /** Current viewport height, used to scale jog speed. */
    var viewportHeightPx = 0

    /** Number of messages; with fewer than two the jog does not move. */
    var messageCount = 0

    /** Touch-down point; the jog's rest position */
    var anchorY = 0f
        private set

    /** Live finger position (equals the anchor at rest) */
    var touchY = 0f
        private set

    // True from touch-down until release or cancellation.
    var isScrubbing = false
        private set

    /** Driver output: the number of px the host should scroll by */
    var onJogDelta: (Int) -> Unit = {}

    /** Called once when a drag starts. */
    var onJogStart: () -> Unit = {}

    /** Travel ended. True means cancellation (cancel event, detach, lost
     *  focus or hidden view); false means an actual release. */
    var onJogStop: (Boolean) -> Unit = {}

    /** Accessibility scroll steps; negative means backward. */
    var onStep: (Int) -> Unit = {}

    /** finger-minus-anchor, live, maintained by the move events */
    private var displacement = 0f

    // partial-pixel carry: sub-1px-per-frame glides must not lose distance
    private var remainder = 0f
    private var lastFrame = 0L
    /**
     * Keeps more than one jog runnable from being pending at the same time.
     */
    private var framePosted = false
    private val density = resources.displayMetrics.density

    // Jog rate in px per second, derived from the finger's displacement.
    private val velocity: Float
        get() = if (messageCount < 2) 0f else
            JogHistory.pixelsPerSecond(
                displacement / density,
                viewportHeightPx,
                density,
            )

    /** Velocity as viewport heights/second. */
    val velocityViewportsPerSecond: Float
        get() = velocity / viewportHeightPx.coerceAtLeast(1)

    /** True at 3 or more viewport heights per second. */
    val fastTravel: Boolean
        get() = abs(velocityViewportsPerSecond) >= 3f

    /**
     * Posts only when no frame is pending, a scrub is active and the rate is nonzero; with fewer
     * than two messages velocity is zero, so nothing is ever posted.
     */
    private fun scheduleFrame() {
        if (!framePosted && isScrubbing && velocity != 0f) {
            framePosted = true
            postOnAnimation(jog)
        }
    }

    private val jog = object : Runnable {
        override fun run() {
            framePosted = false
            if (!isScrubbing) return
            val v = velocity
            // At the anchor there is nothing to scroll
            if (v == 0f) return
            val now = SystemClock.uptimeMillis()
            // Elapsed time is capped at 50 ms, so a late frame adds at most 0.05 s of travel: at
            // 600 px/s that is 30 px rather than a jump.
            val dt = (now - lastFrame).coerceIn(0L, 50L) / 1000f
            lastFrame = now
            // Fractions carry over: at 30 px/s and 60 Hz each frame adds 0.5, so deltas of 0 and 1
            // alternate and no distance is lost; toInt truncates toward zero, so a negative carry
            // keeps its sign.
            remainder += v * dt
            val px = remainder.toInt()
            remainder -= px
            if (px != 0) onJogDelta(px)
            scheduleFrame()
        }
    }

    // Resting handle position, kept at least 24 dp inside the view.
    val handleCenterY: Float
        get() = (height * 0.6f).coerceIn(24f * density, (height - 24f * density).coerceAtLeast(24f * density))

    init {
        contentDescription =
            "History shuttle. Hold and drag up for older messages or down for newer messages. " +
            "Drag farther to move faster; release to stop."
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        // The handle is a 20 by 44 dp rounded rectangle with a 16 dp grip line; at rest it sits at
        // 60% of the height, kept 24 dp from each edge, so a 1000 px view at density 2 puts it at
        // 600 px.
        val cx = width / 2f
        // During travel the handle follows the finger.
        val cy = if (isScrubbing) touchY.coerceIn(
            24f * density,
            (height - 24f * density).coerceAtLeast(24f * density),
        ) else handleCenterY
        paint.style = Paint.Style.FILL
        paint.color = AlvevikPalette.raised
        canvas.drawRoundRect(cx - 10 * density, cy - 22 * density,
            cx + 10 * density, cy + 22 * density, 10 * density, 10 * density, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3 * density
        paint.color = if (isScrubbing) AlvevikPalette.accent else AlvevikPalette.secondaryText
        canvas.drawLine(cx, cy - 8 * density, cx, cy + 8 * density, paint)
        if (!isScrubbing) return
        // Full-height rail: a mark shows the current position and a dot
        // shows the anchor.
        val railTop = 16 * density; val railHeight =
            (height - 2 * railTop).coerceAtLeast(1f)
        paint.color = AlvevikPalette.muted
        paint.strokeWidth = density
        canvas.drawLine(cx, railTop, cx, height - railTop, paint)

        // progress maps linearly onto the inset rail: 0 draws 16 dp below the top and 1 draws 16
        // dp above the bottom.
        val markY = railTop + progress * railHeight
        paint.strokeWidth = 3 * density
        canvas.drawLine(cx - 4 * density, markY, cx + 4 * density, markY, paint)
        paint.color = AlvevikPalette.accent
        paint.strokeWidth = 2 * density
        canvas.drawCircle(cx, anchorY, 5 * density, paint)

        // The travel dash stretches with how far the finger is from the
        // anchor, scaled down and clamped to the view
        val dash = (anchorY +
            displacement.coerceIn(-120f * density, 120f * density) * 0.45f)
            .coerceIn(8f * density, height - 8f * density)
        // Displacement past 120 dp stops lengthening the dash, so it reaches at most 54 dp from
        // the anchor; a 40 dp drag draws 18 dp.
        canvas.drawLine(cx, anchorY, cx, dash, paint)
        val viewportsPerSecond = abs(velocityViewportsPerSecond)
        if (viewportsPerSecond == 0f) return
        // One chevron below 1 viewport per second, two from 1, three from 7.
        val speedStep = when {
            viewportsPerSecond >= 7f -> 3
            viewportsPerSecond >= 1f -> 2
            else -> 1
        }
        val direction = if (displacement < 0) -1 else 1
        // Speed chevrons left of the rail, kept inside the view
        val x = (cx - 14f * density).coerceAtLeast(6f * density)
        // Chevrons start at the dash end and step 8 dp back toward the anchor; each has its vertex
        // at y and its arms 4 dp toward the anchor, so it points in the drag direction.
        repeat(speedStep) { index ->
            val y = (dash - direction * index * 8f * density)
                .coerceIn(8f * density, height - 8f * density)
            val chevronTip = y - direction * 4f * density
            canvas.drawLine(x - 4 * density, chevronTip, x, y, paint)
            canvas.drawLine(x, y, x + 4 * density, chevronTip, paint)
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    /**
     * Returning false on ACTION_DOWN declines the gesture, so the rest of a touch that missed the
     * handle is not delivered here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Only a touch within the view's width and near the handle starts a jog.
            if (event.x !in 0f..width.toFloat()) false else {
                // Accepts a 48 dp band centred on handleCenterY, slightly taller than the 44 dp
                // handle.
                if (abs(event.y - handleCenterY) > 24 * density) {
                    false
                } else {
                // Drop any running jog before starting a new one and keep
                // the parent from intercepting the gesture.
                cancelJog()
                parent?.requestDisallowInterceptTouchEvent(true)
                anchorY = event.y; touchY = event.y
                displacement = 0f
                remainder = 0f; isScrubbing = true
                // lastFrame starts at touch-down, so the first frame's elapsed time counts from
                // there; onJogStart fires on every accepted touch-down, before any movement.
                lastFrame = SystemClock.uptimeMillis(); onJogStart(); invalidate(); true
                }
            }
        }
        MotionEvent.ACTION_MOVE -> if (isScrubbing) {
            // Read before displacement changes, so it tells whether the jog was already moving.
            val moving = velocity != 0f
            touchY = event.y
            displacement = event.y - anchorY
            // Back at the anchor: the pending frame is removed and framePosted is cleared so a
            // later move can post again, the carry is dropped, and onJogDelta(0) tells the host
            // that travel has paused.
            if (velocity == 0f) {
                removeCallbacks(jog); framePosted = false
                remainder = 0f; onJogDelta(0)
            } else {
                // keep the frame clock only while the glide actually moves:
                // time spent standing at rest is never distance traveled
                if (!moving) lastFrame = SystemClock.uptimeMillis()
                scheduleFrame()
            }
            invalidate(); true
        } else false
        MotionEvent.ACTION_UP -> if (isScrubbing) { stopJog(false); performClick(); true } else false
        MotionEvent.ACTION_CANCEL -> { cancelJog(); true }
        else -> super.onTouchEvent(event)
    }

    fun cancelJog() { stopJog(true) }

    /**
     * The isScrubbing guard makes this idempotent, so onJogStop fires at most once per scrub.
     */
    private fun stopJog(cancelled: Boolean) {
        if (!isScrubbing) return
        // State is reset before the callback, so inside onJogStop the host sees isScrubbing false
        // and no pending frame.
        isScrubbing = false; displacement = 0f; remainder = 0f; framePosted = false
        removeCallbacks(jog)
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate(); onJogStop(cancelled)
    }

    override fun onDetachedFromWindow() { cancelJog(); super.onDetachedFromWindow() }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) cancelJog()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) cancelJog()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        // Each action first ends any live jog as cancelled, then reports a fixed step of 10,
        // positive forward and negative backward.
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> { cancelJog(); onStep(10); true }
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> { cancelJog(); onStep(-10); true }
        else -> super.performAccessibilityAction(action, arguments)
    }

    override fun performClick(): Boolean = super.performClick()
}
