/*
 * Draws an animated light effect over black by warping a generated gradient bitmap through a
 * vertex mesh whose motion follows an energy value and playback position taken from a
 * caller-supplied snapshot provider. refreshPlayback is the hub: settings changes, lifecycle and
 * visibility callbacks, the power-save receiver, the animator-scale observer and the frame
 * Runnable all call it. It picks the rendering mode, stores the newest valid sample, invalidates
 * only when drawn state changed, and keeps rescheduling itself while the snapshot reports playing.
 * Textures are built on one shared background thread into a small LRU cache, with a ticket counter
 * that discards stale results. onDraw times itself and can step quality down, and a rendering
 * failure pins the view to a static gradient stroke.
 */
package dev.alvevik.alpha

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlin.math.*

internal class LivingCurtainView(context: Context) : View(context) {
    // FULL uses a 48x20 mesh with a 34 ms frame delay, LIGHT a 24x10 mesh with 67 ms, and STILL
    // draws the poster pose with no frames scheduled.
    enum class Mode { FULL, LIGHT, STILL }

    private val handler = Handler(Looper.getMainLooper())
    private val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fallbackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fallbackPath = Path()
    private val visibleBounds = Rect()
    // Sized for the FULL mesh: 49*21 points at two floats each gives 2058 floats. LIGHT fills only
    // the first 25*11*2 = 550, and drawBitmapMesh reads only that many.
    private val vertices = FloatArray((FULL_COLUMNS + 1) * (FULL_ROWS + 1) * 2)
    private var appearance = CurtainSettings()
    private var source: (() -> CurtainPlaybackSnapshot?)? = null
    private var attached = false
    private var focused = false
    private var observing = false
    // True while the frame Runnable is posted and not yet run. scheduleFrame uses it to avoid
    // double posting, and onDraw uses it so timing is sampled only while animating.
    private var pending = false
    private var hostActive = true
    private var failed = false
    // Empty until the first requestTexture, which makes updateSettings proceed on its first call
    // even when the settings equal the defaults.
    private var textureKey = ""
    // Bumped on every new texture request and on detach; background generation compares against it
    // to drop results that are no longer wanted.
    private var textureTicket = 0L
    private var fallbackShader: Shader? = null
    // Upper bound on quality set by measured draw cost; onDraw only ever lowers it, and bind does
    // not reset it.
    private var performanceMode = Mode.FULL
    private var warmupDraws = 0
    private var sampleDraws = 0
    private var sampleDrawNanos = 0L
    private var lastSnapshot: CurtainPlaybackSnapshot? = null
    private var hasSample = false
    // Last accepted energy, clamped to [0, 1], and reset to POSTER_ENERGY whenever the provider is
    // removed or the mode becomes STILL.
    private var heldEnergy = POSTER_ENERGY
    var renderedEnergy: Float = POSTER_ENERGY
        private set
    var renderedPositionMs: Long = 0L
        private set
    private var renderedPhase = 0f
    private var seedPhase = 0f
    var renderingMode: Mode = Mode.STILL
        private set
    var frameCount = 0L
        private set
    var maxDrawNanos = 0L
        private set

    // pending is cleared before refreshPlayback so that its scheduleFrame call can post the next
    // frame; otherwise the guard in scheduleFrame would end the loop.
    private val frame = Runnable {
        pending = false
        refreshPlayback()
    }

    private val powerChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshPlayback()
    }

    private val animationsChanged = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) = refreshPlayback()
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
        setWillNotDraw(false)
    }

    fun isFrameScheduled(): Boolean = pending

    // Resets per-item state for reuse under a new seed, including dropping the provider, so
    // callers must call setPlaybackSource again after bind. The texture and performanceMode are
    // kept.
    fun bind(seed: Long) {
        stopFrames()
        source = null
        hasSample = false
        lastSnapshot = null
        renderedPositionMs = 0L
        heldEnergy = POSTER_ENERGY
        renderedEnergy = POSTER_ENERGY
        // Folds the seed into a stable starting phase in [0, 2π).
        seedPhase = (((seed ushr 32) xor seed) and 65_535L) / 65_536f * TWO_PI
        renderedPhase = seedPhase
        invalidate()
    }

    fun updateSettings(settings: CurtainSettings) {
        // Both checks need textureKey to be non-empty. The first skips validation for identical
        // input; the second catches input that only becomes equal to the current settings after
        // validated().
        if (settings == appearance && textureKey.isNotEmpty()) return
        val next = settings.validated()
        if (next == appearance && textureKey.isNotEmpty()) return
        appearance = next
        requestTexture()
        refreshPlayback()
        invalidate()
    }

    fun setPlaybackSource(provider: (() -> CurtainPlaybackSnapshot?)?) {
        // Records whether a live sample was being shown, so clearing the provider invalidates only
        // when the drawn frame actually reverts to the poster; refreshPlayback cannot detect this
        // because hasSample is already false by then.
        val changed = hasSample
        source = provider
        if (provider == null) {
            stopFrames()
            hasSample = false
            lastSnapshot = null
            heldEnergy = POSTER_ENERGY
            renderedPhase = seedPhase
            renderedPositionMs = 0L
            if (changed) invalidate()
        }
        // Runs for a non-null provider too, so the first snapshot is pulled at once instead of
        // waiting for a frame.
        refreshPlayback()
    }

    fun setHostActive(active: Boolean) {
        if (hostActive == active) return
        hostActive = active
        if (!active) stopFrames() else refreshPlayback()
    }

    // The mode is computed first so that the sample guard and the STILL reset both see the new
    // mode. An exception from the provider becomes null, which keeps the previous heldEnergy but
    // stops the frame loop.
    fun refreshPlayback() {
        val old = renderingMode
        val oldEnergy = heldEnergy
        val oldPhase = renderedPhase
        val oldReady = hasSample
        // STILL applies when the effect is disabled, AlvevikMotion.reduced reports true, power
        // saver is on, or rendering has failed; otherwise the performanceMode cap applies.
        renderingMode = if (appearance.enabled && !AlvevikMotion.reduced(context) && !power.isPowerSaveMode && !failed) {
            performanceMode
        } else {
            Mode.STILL
        }
        // The provider is invoked only while the view is eligible, so a hidden or detached view
        // never polls it.
        val updated = if (eligible()) runCatching { source?.invoke() }.getOrNull() else null
        if (updated != null) lastSnapshot = updated
        val energy = updated?.energy
        if (renderingMode != Mode.STILL && updated?.ready == true && energy != null && energy.isFinite()) {
            heldEnergy = energy.coerceIn(0f, 1f)
            // With gentleDrift, positionMs 60000 adds 0.0001 * 60000 = 6 rad to the seed phase,
            // about one full cycle per 62.8 s of playback. Negative positions count as 0.
            renderedPhase = seedPhase + (if (appearance.gentleDrift) POSITION_DRIFT_PER_MS * updated.positionMs.coerceAtLeast(0L) else 0f)
            renderedPositionMs = updated.positionMs.coerceAtLeast(0L)
            hasSample = true
        }
        if (renderingMode == Mode.STILL) {
            hasSample = false
            heldEnergy = POSTER_ENERGY
            renderedPhase = seedPhase
        }
        if (old != renderingMode ||
            oldEnergy != heldEnergy ||
            oldPhase != renderedPhase ||
            oldReady != hasSample
        ) {
            invalidate()
        }
        val observed = updated?.energy
        val finiteEnergy = observed != null && observed.isFinite()
        // Reschedules only for a snapshot that is playing, ready and finite. A paused snapshot
        // leaves the last frame drawn and stops the loop until another callback calls
        // refreshPlayback.
        if (eligible() && renderingMode != Mode.STILL && updated?.playing == true && updated.ready && finiteEnergy) {
            scheduleFrame()
        } else {
            stopFrames()
        }
    }

    private fun eligible(): Boolean {
        // getGlobalVisibleRect returns false when the view is fully clipped, so a view scrolled
        // out of sight stops animating. visibleBounds is reused to avoid allocating on every
        // frame.
        return hostActive && attached && focused && windowVisibility == VISIBLE && isShown &&
            width > 0 && height > 0 && getGlobalVisibleRect(visibleBounds)
    }

    private fun scheduleFrame() {
        if (pending) return
        pending = true
        // 34 ms is about 29 fps for FULL, and 67 ms about 15 fps for LIGHT.
        handler.postDelayed(frame, if (renderingMode == Mode.LIGHT) 67L else 34L)
    }

    private fun stopFrames() {
        handler.removeCallbacks(frame)
        pending = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        focused = hasWindowFocus()
        // The guard prevents registering twice; the matching unregistration happens in
        // onDetachedFromWindow.
        if (!observing) {
            ContextCompat.registerReceiver(
                context,
                powerChanged,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                animationsChanged,
            )
            observing = true
        }
        // requestTexture runs before refreshPlayback so that a cached bitmap is already set before
        // the first invalidate.
        requestTexture()
        refreshPlayback()
    }

    override fun onDetachedFromWindow() {
        attached = false
        stopFrames()
        source = null
        lastSnapshot = null
        // Bumping the ticket makes any in-flight texture result be discarded. The provider is also
        // cleared, so the host must supply it again after reattaching.
        textureTicket++
        if (observing) {
            context.unregisterReceiver(powerChanged)
            context.contentResolver.unregisterContentObserver(animationsChanged)
            observing = false
        }
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        focused = hasFocus
        if (hasFocus) refreshPlayback() else stopFrames()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE && attached) refreshPlayback() else stopFrames()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && attached) refreshPlayback() else stopFrames()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildFallback()
    }

    private fun requestTexture() {
        val colors = palette(appearance)
        val key = "${appearance.visualStyle}:${appearance.foldDensity}${colors.joinToString(":")}"
        // Returns early only when the key matches and a bitmap exists. While generation is in
        // flight, or after it failed, bitmap is null, so a repeated request starts generation
        // again.
        if (textureKey == key && bitmap != null) return
        textureKey = key
        bitmap = null
        textureTicket++
        val ticket = textureTicket
        // The fallback is rebuilt at once so that frames drawn before the texture arrives already
        // use the new palette.
        rebuildFallback(colors)
        Textures.cached(key)?.let { textureBitmap ->
            bitmap = textureBitmap
            invalidate()
            return
        }
        val density = appearance.foldDensity
        val style = appearance.visualStyle
        // The weak reference lets a discarded view be collected while its job is still queued on
        // the worker.
        val target = WeakReference(this)
        val main = handler
        // Textures are generated off the main thread; the ticket discards stale results.
        Textures.worker.execute {
            val current = target.get() ?: return@execute
            // Skips the costly generation entirely when a newer request or a detach superseded it
            // before the worker reached it.
            if (current.textureTicket != ticket) return@execute
            val result = runCatching { Textures.create(key, colors, density, style) }.getOrNull()
            main.post {
                val view = target.get() ?: return@post
                // Checked again on the main thread because the ticket, key or attachment may have
                // changed during generation.
                if (view.textureTicket != ticket || view.textureKey != key || !view.attached) return@post
                // A null result sets failed, which forces STILL through refreshPlayback and
                // fallback drawing; failed is never cleared in this class.
                if (result != null) view.bitmap = result else view.failed = true
                view.refreshPlayback()
                view.invalidate()
            }
        }
    }

    // No-op until the view has a size; onSizeChanged calls it again. The stroke path runs from 5%
    // left of the view to 5% past its right edge.
    private fun rebuildFallback(colors: IntArray = palette(appearance)) {
        if (width <= 0 || height <= 0) return
        fallbackShader = LinearGradient(0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        fallbackPath.reset()
        fallbackPath.moveTo(-width * 0.05f, height * 0.55f)
        fallbackPath.cubicTo(width * 0.22f, height * 0.18f, width * 0.6f, height * 0.82f, width * 1.05f, height * 0.4f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)
        val started = SystemClock.elapsedRealtimeNanos()
        try {
            val energy = if (hasSample && renderingMode != Mode.STILL) {
                heldEnergy
            } else {
                POSTER_ENERGY
            }
            val phase = if (hasSample && renderingMode != Mode.STILL) renderedPhase else seedPhase
            renderedEnergy = energy
            // With brightness 1 and energy 0.2: 0.06 + 0.94 * 0.2 = 0.248, sqrt gives about 0.498,
            // so alpha is about 127. At energy 1 alpha is 255. The square root lifts dim values.
            val veil = sqrt((appearance.brightness * (0.06f + 0.94f * energy)).coerceIn(0f, 1f))
            val texture = bitmap
            if (texture != null && !failed) {
                val columns = if (renderingMode == Mode.LIGHT) LIGHT_COLUMNS else FULL_COLUMNS
                val rows = if (renderingMode == Mode.LIGHT) LIGHT_ROWS else FULL_ROWS
                val active = energy * appearance.motionIntensity
                // For active between 0 and 1, the main wave amplitude runs from 0.19 to 0.29 of
                // the view height.
                val bend = 0.1f * active + 0.19f
                var offset = 0
                // Both ranges are inclusive, giving (rows+1)*(columns+1) points, as drawBitmapMesh
                // expects for a rows by columns grid.
                for (row in 0..rows) {
                    val v = row.toFloat() / rows
                    // billow is 0 on the top and bottom rows and 1 in the middle, so the edges
                    // stay pinned while the middle sways.
                    val billow = sin(v * PI).toFloat()
                    for (column in 0..columns) {
                        val u = column.toFloat() / columns
                        val motion =
                            sin(u * 5.2f + phase) * bend +
                                sin(u * 11f - phase * 0.63f) * 0.035f +
                                sin(u * 17f + phase * 0.48f) * (0.015f * active)
                        // The curtain style maps the grid onto the view with vertical
                        // displacement. Other styles wrap columns around a circle centred at
                        // (0.5w, 0.47h), with rows spanning a radial band.
                        if (appearance.visualStyle == "living-curtain") {
                            vertices[offset++] = width * u
                            vertices[offset++] = (v + motion * billow) * height
                        } else {
                            val angle = TWO_PI * u
                            val radius = min(width, height).toFloat()
                            val inner = if (appearance.visualStyle == "soft-halo") 0.19f else 0f
                            val outer = if (appearance.visualStyle == "soft-halo") 0.43f else 0.42f
                            // soft-halo spans 0.19 to 0.43 of the smaller dimension as a ring;
                            // other styles start at 0, giving a filled disc out to 0.42.
                            val band = inner + (outer - inner) * v
                            val breath = sin(angle * 3f + phase) * 0.018f + sin(angle * 5f - phase * 0.63f) * (0.008f + 0.012f * active)
                            val ripple = sin(angle * 2f + phase * 0.4f) * 0.035f * active
                            val distance = radius * band * (1f + breath + ripple)
                            val folds = sin(v * PI).toFloat()
                            val direction = angle + sin(angle * 3f + phase) * folds * 0.07f
                            // Columns u=0 and u=1 map to angles 0 and 2π, so the first and last
                            // columns land on the same spot and close the ring.
                            vertices[offset++] = width * 0.5f + cos(direction) * distance
                            vertices[offset++] = height * 0.47f + sin(direction) * distance
                        }
                    }
                }
                paint.alpha = (255 * veil).toInt().coerceIn(0, 255)
                canvas.drawBitmapMesh(texture, columns, rows, vertices, 0, null, 0, paint)
            } else {
                fallbackPaint.shader = fallbackShader
                fallbackPaint.style = Paint.Style.STROKE
                // The stroke width is 33% of the height for aurora-orb and 12% otherwise.
                fallbackPaint.strokeWidth = height * if (appearance.visualStyle == "aurora-orb") 0.33f else 0.12f
                // The fallback alpha tops out at veil * 150, roughly 59% of the mesh's maximum
                // opacity.
                fallbackPaint.alpha = (veil * 150).toInt().coerceIn(0, 255)
                if (appearance.visualStyle == "living-curtain") {
                    canvas.drawPath(fallbackPath, fallbackPaint)
                } else {
                    val radius = min(width, height) * if (appearance.visualStyle == "aurora-orb") 0.22f else 0.31f
                    canvas.drawCircle(width * 0.5f, height * 0.47f, radius, fallbackPaint)
                }
            }
            frameCount++
            val elapsed = SystemClock.elapsedRealtimeNanos() - started
            maxDrawNanos = max(maxDrawNanos, elapsed)
            // After a short warm-up, average draw times and step down the quality when frames are slow.
            if (pending && warmupDraws++ >= 3) {
                sampleDrawNanos += elapsed
                sampleDraws++
                if (sampleDraws >= 60) {
                    val average = sampleDrawNanos / sampleDraws
                    val next = when {
                        performanceMode == Mode.FULL && average > 12_000_000L -> Mode.LIGHT
                        performanceMode == Mode.LIGHT && average > 20_000_000L -> Mode.STILL
                        else -> performanceMode
                    }
                    sampleDrawNanos = 0L
                    sampleDraws = 0
                    if (next != performanceMode) {
                        performanceMode = next
                        // Posted instead of called directly so that invalidation and rescheduling
                        // happen outside the draw pass.
                        handler.post { refreshPlayback() }
                    }
                }
            }
        } catch (e: RuntimeException) {
            // Any runtime error or out-of-memory error during drawing switches the view
            // permanently to the fallback.
            failRendering()
        } catch (e: OutOfMemoryError) {
            failRendering()
        }
    }

    // Sets STILL directly for the current frame; later refreshPlayback calls keep STILL because
    // failed stays true.
    private fun failRendering() {
        failed = true
        renderingMode = Mode.STILL
        stopFrames()
        invalidate()
    }

    // The custom palette drops entries that fail to parse and needs at least two valid colours,
    // because Textures.create interpolates between index and index+1. Otherwise it uses SPECTRUM.
    private fun palette(settings: CurtainSettings): IntArray = when (settings.palette) {
        "copper" -> COPPER
        "custom" -> settings.customColors.mapNotNull { value ->
            runCatching { Color.parseColor(value) }.getOrNull()
        }.takeIf { it.size >= 2 }?.toIntArray() ?: SPECTRUM
        else -> SPECTRUM
    }

    // Shared by all instances: one daemon worker thread and a cache of at most SIZE (6) bitmaps.
    private object Textures {
        const val SIZE = 6
        val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "curtain-artwork").apply { isDaemon = true }
        }
        /**
         * Access order makes keys.first() the least recently used entry; reads through cached()
         * refresh that order.
         */
        private val entries = LinkedHashMap<String, Bitmap>(8, 0.75f, true)

        @Synchronized
        fun cached(key: String): Bitmap? = entries[key]

        /**
         * The cache is checked again because another view may have produced the same key while
         * this job was queued.
         */
        fun create(key: String, colors: IntArray, density: Int, style: String): Bitmap {
            cached(key)?.let { return it }
            val pixels = IntArray(TEXTURE_WIDTH * TEXTURE_HEIGHT)
            val palette = IntArray(TEXTURE_WIDTH)
            val columns = FloatArray(TEXTURE_WIDTH)
            val rows = FloatArray(TEXTURE_HEIGHT)
            for (x in palette.indices) {
                val u = x.toFloat() / (TEXTURE_WIDTH - 1)
                val scaled = u * (colors.size - 1)
                // With 7 colours at u=1, scaled is 6 and index is capped at 5 with blend 1, so the
                // last column is exactly the last colour.
                val index = scaled.toInt().coerceAtMost(colors.size - 2)
                val blend = scaled - index
                fun channel(shift: Int) =
                    (((colors[index] ushr shift) and 255) * (1f - blend) +
                        ((colors[index + 1] ushr shift) and 255) * blend).toInt()
                palette[x] = Color.rgb(channel(16), channel(8), channel(0))
                // density sets how many dark ripple bands cross the width; peaks darken a column
                // by up to 65%. sqrt(horizontalFade) fades brightness to 0 at the left and right
                // edges.
                val ripple = (sin(u * density * PI * 2.0 + sin(u * 13.0) * 0.62) * 0.5 + 0.5).toFloat()
                val variation = (0.76 + sin(u * 8.7 + 0.4) * 0.24).toFloat()
                val horizontalFade = sin(u * PI).toFloat().coerceAtLeast(0f)
                columns[x] = (1f - 0.65f * ripple * ripple) * variation * sqrt(horizontalFade)
            }
            for (y in rows.indices) {
                val v = y.toFloat() / (TEXTURE_HEIGHT - 1)
                // This is a Gaussian profile centred at v=0.51. For the curtain, it is narrower
                // above the centre (0.12) than below (0.19). For example, v=0.70 gives y0=1 and
                // exp(-1.8)≈0.165.
                val width = when (style) {
                    "soft-halo" -> 0.30f
                    "aurora-orb" -> 0.65f
                    else -> if (v < 0.51f) 0.12f else 0.19f
                }
                val y0 = (v - 0.51f) / width
                rows[y] = exp(-y0 * y0 * 1.8f)
            }
            for (y in 0 until TEXTURE_HEIGHT) {
                for (x in 0 until TEXTURE_WIDTH) {
                    val color = palette[x]
                    val brightness = (rows[y] * columns[x]).coerceIn(0f, 1f)
                    pixels[y * TEXTURE_WIDTH + x] =
                        Color.rgb(
                            (((color ushr 16) and 255) * brightness).toInt(),
                            (((color ushr 8) and 255) * brightness).toInt(),
                            ((color and 255) * brightness).toInt(),
                        )
                }
            }
            // Color.rgb produces opaque pixels, so all transparency comes from the paint alpha in
            // onDraw.
            val bitmap = Bitmap.createBitmap(pixels, TEXTURE_WIDTH, TEXTURE_HEIGHT, Bitmap.Config.ARGB_8888)
            synchronized(this) {
                entries[key] = bitmap
                // Evicts least recently used entries until at most SIZE remain.
                while (entries.size > SIZE) entries.remove(entries.keys.first())
            }
            return bitmap
        }
    }

    companion object {
        private const val TEXTURE_WIDTH = 512
        private const val TEXTURE_HEIGHT = 256
        private const val FULL_COLUMNS = 48
        private const val FULL_ROWS = 20
        private const val LIGHT_COLUMNS = 24
        private const val LIGHT_ROWS = 10
        /**
         * The energy used for the static poster pose and whenever no live sample exists.
         */
        private const val POSTER_ENERGY = 0.2f
        private const val TWO_PI = 6.2831855f
        private const val POSITION_DRIFT_PER_MS = 0.0001f
        /**
         * ARGB colour ints, interpolated in order across the texture width by Textures.create.
         */
        private val SPECTRUM = intArrayOf(
            -55174,
            -6539777,
            -13543169,
            -16723992,
            -14358376,
            -3872707,
            -21947,
        )
        private val COPPER = intArrayOf(
            -10868966,
            -5679306,
            -1795469,
            -1000040,
        )
    }

    // Assigned only on the main thread, since worker results are posted through the handler. It is
    // null while a texture is pending, which makes onDraw use the fallback.
    private var bitmap: Bitmap? = null
}
