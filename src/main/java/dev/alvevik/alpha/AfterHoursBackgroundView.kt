/*
 * Draws a full-screen aurora by warping one shared decoded bitmap through drawBitmapMesh, and can
 * animate it with a runnable that re-posts itself on the main thread. refreshPolicy merges the
 * after-hours appearance, a stored preference, reduced motion, battery saver and a measured
 * performance mode into renderingMode, then starts or stops the frame loop. Attach, visibility and
 * focus callbacks feed the canRenderMotion gate, and power-save broadcasts and animator-scale
 * changes re-run the policy. onDraw times moving frames and, after every 60 samples, may step the
 * performance mode down.
 */
package dev.alvevik.alpha

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View

import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class AfterHoursBackgroundView(
    context: Context,
    val surface: Surface,
) : View(context) {
    enum class Mode { FULL, LIGHT, STILL, DISABLED }
    enum class Surface { LOGIN, CHAT_LIST }
    private val prefs: SharedPreferences = context.getSharedPreferences("prototype", Context.MODE_PRIVATE)
    private var compositionWidth = 0
    private var contentHeight = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Mesh vertices for the densest grid: (12 + 1) x (96 + 1) points, two floats each.
    private val homeVertices = FloatArray((12 + 1) * (96 + 1) * 2)
    private val handler = Handler(Looper.getMainLooper())
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Animation clock in milliseconds, advanced only by the frame runnable.
     */
    private var elapsed = 0L
    private var active = false
    private var attached = false
    private var focused = true
    private var lastTick = 0L
    private var nextFrameAt = 0L
    /**
     * True while a frame is posted, so scheduleFrame never queues a second one.
     */
    private var pending = false
    /**
     * Pairs the receiver and observer registration with exactly one unregistration.
     */
    private var observed = false
    /**
     * Measured ceiling on motion; only afterWindow assigns it, and that never raises it, so it can
     * only move FULL to LIGHT to STILL.
     */
    private var performanceMode = Mode.FULL
    private var sampleFrames = 0
    private var sampleLateFrames = 0
    private var sampleDrawNanos = 0L
    /**
     * Post-incremented in onDraw, so the first three moving frames are excluded from sampling and
     * the fourth is the first counted.
     */
    private var warmupFrames = 0
    var renderingMode = Mode.STILL
        private set
    var frameCount = 0L
        private set
    var drawCount = 0L
        private set
    var maxDrawNanos = 0L
        private set
    var policyReason = "inactive"
        private set
    val phaseMillis: Long get() = elapsed
    val cachedBitmapBytes: Int get() = Artwork.bytes
    val isFrameScheduled: Boolean get() = pending

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        setWillNotDraw(false)
    }

    private val frame = object : Runnable {
        override fun run() {
            // Cleared first so that the scheduleFrame call at the end of run can post again.
            pending = false
            if (!canRenderMotion()) return
            val now = SystemClock.uptimeMillis()
            // A frame counts as late when it runs over 50 ms past its target, e.g. due at 1000 and
            // run at 1060.
            if (nextFrameAt != 0L && now - nextFrameAt > 50L) {
                sampleLateFrames += 1
            }
            if (lastTick != 0L) {
                // The clamp keeps a stall from jumping the phase: a 3000 ms gap adds only 100 ms,
                // and a negative gap adds nothing.
                elapsed += (now - lastTick).coerceIn(0L, 100L)
            }
            lastTick = now
            invalidate()
            scheduleFrame()
        }
    }
    private val powerChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refreshPolicy()
    }
    private val animationChanged = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) = refreshPolicy()
    }

    fun setActive(value: Boolean) {
        // An unchanged value still re-runs the policy so that callers can force a refresh.
        if (active == value) {
            refreshPolicy()
            return
        }
        active = value
        // Zeroing lastTick makes the next tick add no elapsed time for the inactive gap.
        lastTick = 0L
        refreshPolicy()
    }

    fun refreshPolicy() {
        renderingMode = AfterHoursMotionPolicy.choose(
            afterHours = AlvevikPalette.isAfterHours,
            motionRequested = prefs.getBoolean("afterHoursMotion", true),
            reducedMotion = AlvevikMotion.reduced(context),
            batterySaver = power.isPowerSaveMode,
            performance = performanceMode,
        )
        // The reason string re-reads the same inputs in the same priority order as choose, so it
        // names the first condition that decided the mode.
        val afterHours = AlvevikPalette.isAfterHours
        val motionRequested = prefs.getBoolean("afterHoursMotion", true)
        policyReason = when {
            !afterHours -> "other appearance"
            !motionRequested -> "explicit still"
            AlvevikMotion.reduced(context) -> "reduced motion"
            power.isPowerSaveMode -> "battery saver"
            performanceMode == Mode.STILL -> "sustained frame budget"
            performanceMode == Mode.LIGHT -> "reduced frame budget"
            else -> "compatible cached-layer motion"
        }
        if (canRenderMotion()) scheduleFrame() else stopFrames()
        invalidate()
    }

    private fun canRenderMotion() = active && attached &&
        focused && windowVisibility == VISIBLE && isShown &&
        (renderingMode == Mode.FULL ||
            renderingMode == Mode.LIGHT)

    private fun scheduleFrame() {
        if (!canRenderMotion() || pending) return
        // Frame intervals are 67 ms (about 15 fps) in LIGHT mode, 50 ms on the chat list and 34 ms
        // otherwise.
        val interval = if (renderingMode == Mode.LIGHT) 67L
        else if (surface == Surface.CHAT_LIST) 50L else 34L
        pending = true
        nextFrameAt = SystemClock.uptimeMillis() + interval
        handler.postDelayed(frame, interval)
    }
    private fun stopFrames() {
        handler.removeCallbacks(frame)
        pending = false
        // Resetting the timestamps means a restart neither counts the stopped time nor flags its
        // first frame as late.
        lastTick = 0L
        nextFrameAt = 0L
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        focused = hasWindowFocus()
        // Registration happens once per attach; onDetachedFromWindow undoes it and clears the
        // flag.
        if (!observed) {
            ContextCompat.registerReceiver(
                context,
                powerChanged,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                animationChanged,
            )
            observed = true
        }
        refreshPolicy()
    }
    override fun onDetachedFromWindow() {
        attached = false
        stopFrames()
        if (observed) {
            context.unregisterReceiver(powerChanged)
            context.contentResolver.unregisterContentObserver(animationChanged)
            observed = false
        }
        super.onDetachedFromWindow()
    }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding only stops frames; showing re-runs the policy, which restarts frames if the gate
        // allows.
        if (visibility != VISIBLE) stopFrames()
        else if (attached) refreshPolicy()
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) stopFrames()
        else if (attached) refreshPolicy()
    }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        focused = hasWindowFocus
        if (hasWindowFocus) refreshPolicy() else stopFrames()
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A height-only resize at the same width keeps the first recorded contentHeight, which the
        // LOGIN surface uses as its drawing height.
        if (w != compositionWidth || contentHeight == 0f) {
            compositionWidth = w
            contentHeight = h.toFloat()
        }
    }

    /**
     * Process-wide cache: the bitmap is decoded once on first draw and shared by every instance.
     * inScaled=false skips density scaling, inSampleSize=2 halves each dimension, and checkNotNull
     * throws if decoding fails.
     */
    private object Artwork {
        private var bitmap: Bitmap? = null
        val bytes: Int get() = bitmap?.allocationByteCount ?: 0
        @Synchronized fun get(resources: Resources): Bitmap = bitmap ?: checkNotNull(
            BitmapFactory.decodeResource(
                resources,
                R.drawable.after_hours_home_aurora,
                BitmapFactory.Options().apply {
                    inScaled = false
                    inSampleSize = 2
                },
            )
        ).also { bitmap = it }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCount += 1
        // DISABLED skips the mesh and paints only the palette's screen colour.
        if (renderingMode == Mode.DISABLED) {
            canvas.drawColor(AlvevikPalette.screen)
            return
        }
        canvas.drawColor(Color.BLACK)
        val moving = canRenderMotion()
        if (moving) frameCount += 1
        val started = SystemClock.elapsedRealtimeNanos()
        // STILL freezes the mesh at phase 0; otherwise, for example, 10,000 ms of elapsed time
        // gives 6.5.
        val seconds = if (renderingMode == Mode.STILL)
            0f else elapsed / 1_000f * 0.65f
        drawAurora(
            canvas,
            Artwork.get(resources),
            seconds,
            if (surface == Surface.LOGIN) contentHeight else height.toFloat(),
        )
        val nanos = SystemClock.elapsedRealtimeNanos() - started
        maxDrawNanos = maxOf(maxDrawNanos, nanos)
        // Only frames drawn while motion is allowed are sampled, so still redraws never affect the
        // performance mode.
        if (moving && warmupFrames++ >= 3) {
            sampleFrames += 1
            sampleDrawNanos += nanos
            if (sampleFrames >= 60) {
                performanceMode = AfterHoursMotionPolicy.afterWindow(
                    performanceMode,
                    sampleDrawNanos / sampleFrames,
                    sampleLateFrames,
                    sampleFrames,
                )
                sampleFrames = 0
                sampleDrawNanos = 0L
                sampleLateFrames = 0
                // A downgrade re-runs the policy, which lowers renderingMode and the frame rate.
                if (performanceMode != renderingMode) refreshPolicy()
            }
        }
    }

    private fun drawAurora(canvas: Canvas, bitmap: Bitmap, time: Float, height: Float) {
        if (height <= 0f) return
        // LIGHT halves the grid to 6 by 48 and fills only the first 686 floats of homeVertices.
        val columns = if (renderingMode == Mode.LIGHT) 6 else 12
        val rows = if (renderingMode == Mode.LIGHT) 48 else 96
        var index = 0
        // Each row becomes a vertical strip whose x sweeps from -6% to 106% of the width as y goes
        // from 0 to 1. Its centre sits at 94% of the height in the middle and rises by 13% of the
        // height at both ends through the cubed apex term, with sine waves adding drift over time.
        for (row in 0..rows) {
            val y = row.toFloat() / rows
            val apex = abs(2f * y - 1f)
            val anchor = height * .94f - apex * apex * apex * height * .13f +
                sin(y * 6.4f + time * .7f) * height * .04f +
                sin(y * 13f - time * .37f) * height * .012f
            val spread = height * .68f * (.92f + .07f * sin(y * 7f + time * .45f))
            for (column in 0..columns) {
                val x = column.toFloat() / columns
                homeVertices[index++] = width.toFloat() * (-.06f + y * 1.12f) +
                    sin(y * 8f + time * .55f) * sin(PI.toFloat() * x) * width * .012f
                // Columns spread the strip vertically over roughly 68% of the height, centred on
                // the anchor.
                homeVertices[index++] = anchor + (x - .5f) * spread
            }
        }
        paint.alpha = 230
        // drawBitmapMesh reads (columns + 1) × (rows + 1) vertex pairs, matching the loops above.
        canvas.drawBitmapMesh(bitmap, columns, rows, homeVertices, 0, null, 0, paint)
    }
}
