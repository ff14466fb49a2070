/*
 * Shows content in a rounded panel pinned to the bottom of the window, with a drag handle, an
 * optional heading and a height cap. Back presses, cancel() calls, scrim taps, handle clicks and
 * released drags are all routed to requestDismiss, which respects setCancelable and gives
 * beforeDismiss a callback that performs the real cancel. DragFrame is the panel's layout and sees
 * each touch first. It takes over downward drags that start on the handle or while the scroll
 * target is at its top, moves the panel with translationY, and on release either dismisses or
 * animates back.
 */
package dev.alvevik.alpha

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.abs

/**
 * Edge-to-edge rounded bottom sheet. Scrim taps and downward drags around the
 * handle dismiss it, but only after the optional beforeDismiss guard confirms.
 */
internal open class AlvevikSheet(
    context: Context,
    content: View,
    title: String? = null,
    maxHeightPx: Int = (context.resources.displayMetrics.heightPixels * 0.8f).toInt(),
    private val scrollTarget: () -> View? = { content },
    var beforeDismiss: ((dismiss: () -> Unit) -> Unit)? = null,
) : Dialog(context) {
    // True only while the guard call is on the stack, so a synchronous re-entry into
    // requestDismiss returns early; a guard that keeps the callback and runs it later finds this
    // already false.
    private var asking = false
    // Copy of the cancelable flag that requestDismiss and every drag start read.
    private var cancellationAllowed = true
    private val frame = DragFrame(context)
    // Public 48dp touch target whose click requests dismissal through the guard.
    val dragHandle = FrameLayout(context).apply {
        minimumHeight = dp(48)
        isClickable = true
        isFocusable = true
        contentDescription = "Close sheet"
        addView(
            View(context).apply {
                background = AlvevikSurfaces.shape(context, AlvevikPalette.muted, 2)
            },
            FrameLayout.LayoutParams(dp(36), dp(4), Gravity.CENTER),
        )
        setOnClickListener { requestDismiss() }
    }
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        frame.orientation = LinearLayout.VERTICAL
        val sheetShape = AlvevikSurfaces.shape(context, AlvevikPalette.menu, 18)
        // In after-hours mode the sheet gets a hairline outline.
        if (AlvevikPalette.isAfterHours) sheetShape.setStroke(dp(1), AlvevikPalette.divider)
        frame.background = sheetShape
        frame.clipToOutline = true
        frame.addView(
            dragHandle,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48),
            ),
        )
        if (title != null) {
            frame.addView(
                TextView(context).apply {
                    text = title
                    textSize = 20f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(AlvevikPalette.text)
                    setPadding(dp(20), 0, dp(20), dp(12))
                    ViewCompat.setAccessibilityHeading(this, true)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        frame.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Keeps the cap at no less than 96dp, for example 288px at density 3, even when a smaller
        // maxHeightPx is passed.
        frame.maximumHeight = maxHeightPx.coerceAtLeast(dp(96))
        setContentView(frame)
        // Outside taps end up in cancel(), which is overridden below, so they pass through the
        // guard too.
        setCanceledOnTouchOutside(true)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // attributes is reassigned so the window picks up the changed dimAmount.
            attributes = attributes.apply { dimAmount = 0.35f }
        }
    }

    override fun show() {
        super.show()
        // Stretch the sheet across the full window width.
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun dp(value: Int) = AlvevikSurfaces.dp(context, value)

    // Stores the flag before forwarding it so the sheet's own dismissal paths honour it.
    override fun setCancelable(flag: Boolean) {
        cancellationAllowed = flag
        super.setCancelable(flag)
    }

    // The real cancel happens only through super.cancel inside requestDismiss.
    override fun cancel() { requestDismiss() }

    // With the keyboard showing, the first back press only hides it; the next one asks to dismiss.
    override fun onBackPressed() {
        if (window?.decorView?.let(ViewCompat::getRootWindowInsets)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        ) {
            WindowCompat.getInsetsController(checkNotNull(window), window!!.decorView)
                .hide(WindowInsetsCompat.Type.ime())
        } else requestDismiss()
    }

    // settle runs before the guard, so a guard that declines leaves the panel sliding back to
    // rest. The callback checks isShowing, so running it twice or after dismissal does nothing,
    // and finally clears asking even if the guard throws.
    fun requestDismiss() {
        if (!cancellationAllowed || asking) return
        frame.settle()
        val dismiss = { if (isShowing) super.cancel() }
        val guard = beforeDismiss
        if (guard == null) dismiss() else { asking = true; try { guard(dismiss) } finally { asking = false } }
    }

    override fun dismiss() {
        // Cancels any return animation and zeroes the offset so a reshown dialog opens in place.
        frame.stopMotion()
        super.dismiss()
    }

    private inner class DragFrame(context: Context) : LinearLayout(context) {
        var maximumHeight = Int.MAX_VALUE
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var animation: ViewPropertyAnimator? = null
        private var downX = 0f
        private var downY = 0f
        private var dragging = false
        private var eligible = false
        private var velocity: VelocityTracker? = null

        /**
         * Example: maximumHeight 1600 with a parent limit of AT_MOST 2000 measures at AT_MOST
         * 1600; an UNSPECIFIED parent uses maximumHeight alone.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val cap = minOf(maximumHeight, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maximumHeight else MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
        }

        /**
         * Overriding dispatch lets the velocity tracker see the whole gesture, including events a
         * child consumes.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                stopMotion(); downX = event.rawX; downY = event.rawY; dragging = false
                // event.y is local, so a down at or above the handle's bottom counts; lower down
                // it counts only when the scroll target cannot scroll further up.
                eligible = cancellationAllowed && (event.y <= dragHandle.bottom || scrollTarget()?.canScrollVertically(-1) != true)
                velocity = VelocityTracker.obtain()
            }
            velocity?.addMovement(event)
            val consumed = super.dispatchTouchEvent(event)
            // The tracker is recycled at the end of each gesture and obtained again on the next
            // down.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) { velocity?.recycle(); velocity = null }
            return consumed
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            // Raw coordinates are used because translationY shifts local ones. The drag must pass
            // the touch slop and be steeper than 1.2 times the horizontal move, so dy 30 with dx
            // 20 qualifies (30 > 24). Disallowing ancestors stops them taking the gesture.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && eligible && (event.rawY - downY) > slop && (event.rawY - downY) > abs(event.rawX - downX) * 1.2f) { dragging = true; parent?.requestDisallowInterceptTouchEvent(true); return true }
            return dragging
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!dragging) return super.onTouchEvent(event)
            when (event.actionMasked) {
                // Clamped at zero so the panel never moves above its resting place.
                MotionEvent.ACTION_MOVE -> translationY = maxOf(event.rawY - downY, 0f)
                MotionEvent.ACTION_UP -> {
                    velocity?.computeCurrentVelocity(1000)
                    // At density 3, a release at 288px or more dismisses. A release between 96px
                    // and 288px dismisses only when the downward speed exceeds 3000px per second.
                    val dismiss = translationY >= dp(96) || (translationY >= dp(32) && (velocity?.yVelocity ?: 0f) > dp(1000))
                    dragging = false; parent?.requestDisallowInterceptTouchEvent(false)
                    if (dismiss) requestDismiss() else settle()
                }
                MotionEvent.ACTION_CANCEL -> { dragging = false; parent?.requestDisallowInterceptTouchEvent(false); settle() }
            }
            return true
        }

        /**
         * With animator duration turned off in system settings, the panel jumps straight back to
         * zero instead of animating.
         */
        fun settle() {
            animation?.cancel()
            if (ValueAnimator.areAnimatorsEnabled()) animation = animate().translationY(0f).setDuration(160).also(ViewPropertyAnimator::start)
            else translationY = 0f
        }

        fun stopMotion() { animation?.cancel(); animation = null; translationY = 0f }
        /**
         * On focus loss, any drag in progress is dropped and the panel snaps back.
         */
        override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); if (!hasWindowFocus) { dragging = false; stopMotion() } }
        override fun onDetachedFromWindow() { stopMotion(); velocity?.recycle(); velocity = null; super.onDetachedFromWindow() }
    }
}
