/*
 * Runs an inline recorder inside the host FrameLayout, capturing either microphone audio with
 * MediaRecorder or square camera video with CameraX, then either sending the file or letting the
 * user review and trim it first. The state moves from IDLE through STARTING, RECORDING or LOCKED,
 * then FINALIZING, then REVIEW or EXPORTING, and back to IDLE, and every change is reported
 * through onState. An epoch counter ties each piece of asynchronous work to one session: begin,
 * cancel and deliver all increment it, and callbacks holding an older token drop their work and
 * delete the files they finalized. A finished capture is measured with MediaMetadataRetriever and
 * then either handed to onReadyFile unchanged, or clipped and square-cropped through a Media3
 * Transformer. Callers drive the gesture through begin, updateGestureProgress, lock and release,
 * and close makes the instance refuse every later begin.
 */
package dev.alvevik.alpha

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Crop
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File

/**
 * Inline capture for the composer: square camera video through CameraX or
 * microphone audio through [MediaRecorder], with review, trimming and export
 * through Media3's Transformer.
 */
class InlineRecorder(
    private val activity: ComponentActivity,
    private val host: FrameLayout,
    private val onReadyFile: (File, Boolean) -> Unit,
    private val onState: (State) -> Unit,
    private val onMessage: (String) -> Unit,
    private val onCaptureStarted: () -> Unit = {},
    private val onLockCommitted: () -> Unit = {},
    private val onUserCancel: () -> Unit = {}
) {
    // isBusy is true for every value but IDLE. A lock requested during STARTING leaves the state
    // at STARTING until capture really begins; it then jumps straight to LOCKED.
    enum class State { IDLE, STARTING, RECORDING, LOCKED, FINALIZING, REVIEW, EXPORTING }
    // SEND goes straight to export or delivery, while REVIEW opens the trim panel. When a video
    // Finalize event arrives with no action chosen, for example after the file size limit stops
    // the recording, REVIEW is used.
    private enum class Finish { SEND, REVIEW }
    // Duration is in milliseconds. Width and height are display dimensions with rotation already
    // applied, and audio clips carry 0 for both.
    private data class Clip(val duration: Long, val width: Int, val height: Int)

    // As a getter, this reads the palette on each access instead of once at construction, and the
    // same holds for accent.
    private val dark: Int
        get() = AlvevikPalette.screen
    // Fill colour for unhighlighted icons, the status pill and the gesture cues.
    private val surface = 0xDD111111.toInt()
    private val accent: Int
        get() = AlvevikPalette.accent
    private val ink = Color.WHITE
    // Assigned only inside transition, so onState sees every change.
    var state = State.IDLE
        private set
    // The mode chosen by the latest successful begin. It is read by finish, inspect, review and
    // export.
    private var audioOnly = false
    private var closed = false
    // Session generation. Asynchronous work captures it as a token and gives up when the current
    // value no longer matches.
    private var epoch = 0L
    // True while the preview stream reports STREAMING. A camera flip needs it, and the flip clears
    // it until the new lens streams.
    private var ready = false
    // Set during a camera flip while the recording is paused. The stream observer clears it and
    // resumes the recording.
    private var switching = false
    private var lockRequested = false
    // Chosen by finish and consumed by the video Finalize event, which reaches this code
    // asynchronously after recording.stop().
    private var finishAction: Finish? = null
    // Whole seconds of capture shown in the status pill. The 60-second limit is checked against it
    // for video.
    private var captureSeconds = 0L
    // Which lens bindCamera binds. openCamera resets it to whether the device has a front camera.
    private var front = true

    // The view references below are null whenever no panel is shown. Cancel and deliver clear them
    // after emptying the host, so late callbacks touching them through ?. do nothing.
    private var panel: LinearLayout? = null
    private var status: TextView? = null
    private var viewfinder: PreviewView? = null
    private var lockedButtons: LinearLayout? = null
    private var captureActions: LinearLayout? = null
    private var lockBadge: RecorderIconView? = null
    private var leftCue: RecorderIconView? = null
    private var upCue: RecorderIconView? = null
    private var reviewVideo: VideoView? = null
    private var reviewAudio: MediaPlayer? = null
    // The camera provider and its two use cases, which are bound together by bindCamera and
    // cleared by releaseCamera.
    private var camera: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var capture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var audio: MediaRecorder? = null
    private var transformer: Transformer? = null
    // raw is the temporary capture file and output is the export destination. Both are deleted by
    // cancel, and deliver keeps only the one it hands on.
    private var raw: File? = null
    private var output: File? = null
    // elapsedRealtime at the moment audio capture started, which tickAudio uses as its base.
    private var audioStartedAt = 0L
    // Removes the layout listeners added by sizeCaptureFrame. It must run before the panel is
    // replaced, because those listeners hold the old views.
    private var captureLayoutCleanup: (() -> Unit)? = null

    val isBusy: Boolean get() = state != State.IDLE
    // Reports the request rather than the state, so it is already true during STARTING, before the
    // state ever becomes LOCKED.
    val isLocked: Boolean get() = lockRequested

    // Truncates toward zero. At a density of 2.75, dp(12) is 33 pixels.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun transition(next: State) { state = next; onState(next) }

    // The microphone is always required, and the camera only when recording video.
    private fun permissionsGranted(audioOnly: Boolean): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            (audioOnly || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

    // Returns false when the recorder is closed, busy or missing permissions. Otherwise it starts
    // a new epoch, resets the per-capture flags, builds the capture panel and starts capture. The
    // result is whether the state is still non-IDLE: audio starts synchronously and a failure
    // there has already cancelled back to IDLE, while video start is asynchronous, so it returns
    // true during STARTING.
    fun begin(audioOnly: Boolean, thumbX: Float? = null, thumbY: Float = 0f): Boolean {
        if (closed || isBusy) return false
        if (!permissionsGranted(audioOnly)) {
            onMessage("Allow microphone${if (audioOnly) "" else " and camera"} access, then hold to record.")
            return false
        }
        epoch++
        this.audioOnly = audioOnly
        lockRequested = false
        finishAction = null
        ready = false
        switching = false
        transition(State.STARTING)
        showCapture()
        // Places the cancel cue beside the thumb. If the host still needs layout, placement waits
        // for the next layout pass, and the identity check in place skips it if a later panel has
        // replaced leftCue by then.
        thumbX?.let { x ->
            val cue = leftCue
            fun place() {
                if (leftCue == cue) positionCancelCue(x, thumbY)
            }
            if (host.isLaidOut && !host.isLayoutRequested) place()
            else host.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // One-shot: the listener removes itself so placement happens only once.
                    view.removeOnLayoutChangeListener(this)
                    place()
                }
            })
        }
        if (this.audioOnly) startAudio(epoch) else openCamera(epoch)
        return state != State.IDLE
    }

    // Takes effect once, and only during STARTING or RECORDING. During STARTING the state is left
    // alone, and the Start event or startAudio later moves straight to LOCKED because
    // lockRequested is set. The locked Stop and Send buttons appear at once but stay disabled
    // until capture is live.
    fun lock() {
        if (lockRequested || state !in setOf(State.STARTING, State.RECORDING)) return
        lockRequested = true
        onLockCommitted()
        if (state == State.RECORDING) transition(State.LOCKED)
        lockedButtons?.visibility = View.VISIBLE
        updateCaptureChrome()
    }
    fun release() {
        when (state) {
            // A release before capture has started is dropped unless the
            // capture was already locked.
            State.STARTING -> if (!lockRequested) cancel()
            // Lifting the finger during an unlocked recording sends it. Releases in LOCKED or any
            // later state have no effect.
            State.RECORDING -> finish(Finish.SEND)
            else -> Unit
        }
    }

    // Returns false when nothing is capturing, STARTING included, so unlike finish it never
    // cancels a pending start.
    fun stopAndSend(): Boolean {
        if (state !in setOf(State.RECORDING, State.LOCKED)) return false
        finish(Finish.SEND)
        return true
    }

    // Tears down any session, from any state, and can be repeated. The epoch increment comes first
    // so that events arriving during or after teardown, such as a video Finalize or a Transformer
    // result, see a stale token and only delete their own file. MediaRecorder.stop is wrapped
    // because it throws when no valid data was recorded yet.
    fun cancel() {
        epoch++
        clearCaptureLayout()
        transformer?.cancel(); transformer = null
        // Closing the Recording stops it. Its later Finalize event carries the old token, so the
        // handler deletes the file and does nothing else.
        recording?.close(); recording = null
        audio?.let { runCatching { it.stop() }; it.release() }
        audio = null
        releaseCamera()
        stopReview()
        raw?.delete(); raw = null
        output?.delete(); output = null
        finishAction = null
        switching = false
        lockRequested = false
        host.removeAllViews()
        host.visibility = View.GONE
        panel = null; status = null; viewfinder = null; lockedButtons = null
        captureActions = null; lockBadge = null; leftCue = null; upCue = null
        // Guarded so onState is not reported again when the recorder is already idle.
        if (state != State.IDLE) transition(State.IDLE)
    }

    // Cancel runs before closed is set. Afterward begin returns false, and finalized and deliver
    // discard any file that still arrives.
    fun close() { if (!closed) { cancel(); closed = true } }

    // Replaces whatever the host shows, the gesture cues included. Old layout listeners are
    // removed first, and the new panel is recorded so that sizeCaptureFrame's listener can check
    // it is still current.
    private fun newPanel(): LinearLayout {
        clearCaptureLayout()
        host.removeAllViews(); host.visibility = View.VISIBLE
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            host.addView(this, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            panel = this
        }
    }

    private fun label(value: String) = TextView(activity).apply {
        text = value; setTextColor(ink); textSize = 14f; gravity = Gravity.CENTER; setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    // Highlighted icons use the accent fill with accentText, and the others use surface with white
    // ink.
    private fun icon(glyph: String, label: String, highlighted: Boolean = false, action: () -> Unit) = RecorderIconView(
        activity,
        glyph,
        label,
        if (highlighted) accent else surface,
        if (highlighted) AlvevikPalette.accentText else ink
    ).apply { setOnClickListener { action() } }

    // Maps each label to a glyph, and any label not listed gets "flip". Only Send is highlighted,
    // and Cancel reports onUserCancel before running its action.
    private fun controls(parent: LinearLayout, vararg actions: Pair<String, () -> Unit>) = LinearLayout(activity).apply {
        gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
        actions.forEach { (value, action) ->
            val view = icon(
                when (value) {
                    "Play" -> "play"
                    "Send" -> "send"
                    "Stop" -> "stop"
                    "Cancel" -> "close"
                    else -> "flip"
                },
                value,
                value == "Send"
            ) { if (value == "Cancel") onUserCancel(); action() }
            addView(view, LinearLayout.LayoutParams(dp(52), dp(52)).apply { marginStart = dp(8); marginEnd = dp(8) })
        }
        parent.addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    // The result is always between dp(120) and dp(240), and an unmeasured host falls back to the
    // display width and half the display height. Example at density 3 with a 1080x1200 host and
    // reservedHeight 280: maxWidth is 1080-144=936, the height term is 1200-840=360, the minimum
    // is 360, and that lies inside 360..720, so 360 pixels.
    private fun previewSize(reservedHeight: Int = 190): Int {
        val maxWidth = (host.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels) - dp(48)
        val bounded = minOf(
            maxWidth,
            ((host.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels / 2) - dp(reservedHeight))
                .coerceAtLeast(dp(120))
        )
        return bounded.coerceAtMost(dp(240)).coerceAtLeast(dp(120))
    }

    private fun clearCaptureLayout() {
        captureLayoutCleanup?.invoke(); captureLayoutCleanup = null
    }

    // Keeps the camera tile square, sized to the room the host leaves
    // beside the header and the action row.
    private fun sizeCaptureFrame(
        content: LinearLayout,
        frame: FrameLayout,
        header: View,
        actions: View
    ) {
        // The listener goes inert once the epoch moves on, the panel is replaced or the frame is
        // detached, even if cleanup has not yet run.
        val listenerEpoch = epoch
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (listenerEpoch != epoch || panel !== content || frame.parent !== content ||
                host.width <= 0 || host.height <= 0
            ) return@OnLayoutChangeListener
            // AT_MOST lets the header and action row measure at their wrapped width within the
            // room the host allows.
            val horizontal = View.MeasureSpec.makeMeasureSpec(
                (
                    host.width - host.paddingLeft - host.paddingRight -
                        content.paddingLeft - content.paddingRight
                    ).coerceAtLeast(0),
                View.MeasureSpec.AT_MOST
            )
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            header.measure(horizontal, unspecified)
            actions.measure(horizontal, unspecified)
            val availableWidth = host.width - host.paddingLeft - host.paddingRight -
                content.paddingLeft - content.paddingRight
            val availableHeight = host.height - host.paddingTop - host.paddingBottom -
                content.paddingTop - content.paddingBottom - header.measuredHeight -
                actions.measuredHeight
            // Example at density 3 with a 1080x1500 host, no host padding, content padding of 36
            // pixels at each side and 24 pixels at top and bottom, a 150-pixel header and a
            // 200-pixel action row: width is 1080-72=1008, height is 1500-48-150-200=1102, so the
            // frame becomes 1008 square.
            val size = minOf(availableWidth, availableHeight).coerceAtLeast(0)
            // Layout params are reassigned only when the size differs, since assigning them
            // requests another layout, which would fire these same listeners again.
            frame.layoutParams.let {
                if (it.width != size || it.height != size) {
                    it.width = size; it.height = size; frame.layoutParams = it
                }
            }
        }
        // Any change in the host, header or action row alters the room left for the tile, so all
        // three are watched.
        val views = listOf<View>(host, header, actions)
        views.forEach { it.addOnLayoutChangeListener(listener) }
        captureLayoutCleanup = { views.forEach { it.removeOnLayoutChangeListener(listener) } }
    }

    // Builds the capture panel: a header with the status pill and the hidden lock badge, then
    // either a square preview frame with a flip button or a static audio icon, then an action row
    // with Cancel and the hidden locked buttons. The gesture cues are added to the host itself,
    // above the panel.
    private fun showCapture() {
        captureSeconds = 0
        val content = newPanel()
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        }
        status = label("◌  0:00").apply {
            textSize = 16f
            background = GradientDrawable().apply { setColor(surface); cornerRadius = dp(16).toFloat() }
            contentDescription = "Preparing recording"
        }
        header.addView(status)
        lockBadge = RecorderIconView(activity, "lock", "Recording locked", surface, accent).apply {
            isClickable = false
            isFocusable = false
            visibility = View.GONE
        }
        header.addView(
            lockBadge,
            LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginStart = dp(8) }
        )
        content.addView(header)
        var captureFrame: FrameLayout? = null
        if (!audioOnly) {
            // Square, center-cropped camera preview with a flip button.
            captureFrame = FrameLayout(activity).apply {
                background = GradientDrawable().apply { setColor(dark); cornerRadius = dp(22).toFloat() }
                clipToOutline = true
            }.also { frame ->
                viewfinder = PreviewView(activity).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
                frame.addView(viewfinder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                frame.addView(
                    icon("flip", "Flip camera") { flipCamera() },
                    FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM or Gravity.END)
                        .apply { bottomMargin = dp(10); marginEnd = dp(10) }
                )
                // Starts at 0x0. The layout listener from sizeCaptureFrame gives it its square
                // size after the first layout.
                content.addView(frame, LinearLayout.LayoutParams(0, 0))
            }
        } else {
            content.addView(
                RecorderIconView(activity, "audio", "Audio recording", surface, ink).apply {
                    isClickable = false
                    isFocusable = false
                },
                LinearLayout.LayoutParams(dp(88), dp(88))
            )
        }
        captureActions = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        }.also { content.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) }
        captureActions?.addView(
            icon("close", "Cancel recording") { onUserCancel(); cancel() },
            LinearLayout.LayoutParams(dp(52), dp(52)).apply { marginStart = dp(8); marginEnd = dp(8) }
        )
        // Stop chooses review and Send chooses sending. Because this row sits inside
        // captureActions, hiding captureActions in finish hides it too.
        lockedButtons = LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
            addView(
                icon("stop", "Stop recording") { finish(Finish.REVIEW) },
                LinearLayout.LayoutParams(dp(52), dp(52)).apply { marginStart = dp(8); marginEnd = dp(8) }
            )
            addView(
                icon("send", "Send recording", true) { finish(Finish.SEND) },
                LinearLayout.LayoutParams(dp(52), dp(52)).apply { marginStart = dp(8); marginEnd = dp(8) }
            )
        }
        captureActions?.addView(lockedButtons)
        captureFrame?.let { frame ->
            val actions = checkNotNull(captureActions)
            sizeCaptureFrame(content, frame, header, actions)
        }
        // The gesture cues are hidden once the capture is locked.
        leftCue = gestureCue("leftCancel", "Slide left to cancel", Gravity.BOTTOM or Gravity.START)
        upCue = gestureCue("upLock", "Slide up to lock", Gravity.BOTTOM or Gravity.END)
        updateCaptureChrome()
    }

    // Added straight to the host so the cues can be positioned freely over the panel. The next
    // newPanel or teardown removes them with everything else.
    private fun gestureCue(glyph: String, description: String, gravity: Int) = RecorderIconView(activity, glyph, description, surface, ink).apply {
        isClickable = false
        isFocusable = false
        alpha = 0.65f
        background = null
    }.also { host.addView(it, FrameLayout.LayoutParams(dp(48), dp(64), gravity).apply { bottomMargin = dp(12); marginStart = dp(12); marginEnd = dp(12) }) }

    // left and up are gesture progress values clamped to 0..1, and updates stop once capture is
    // locked. Example: left 0.5 gives the cancel cue an alpha of 0.65+0.175=0.825 and a scale of
    // 1.06.
    fun updateGestureProgress(left: Float, up: Float, thumbX: Float, thumbY: Float) {
        if (lockRequested || state !in setOf(State.STARTING, State.RECORDING)) return
        positionCancelCue(thumbX, thumbY)
        fun update(view: View?, progress: Float) {
            val clamped = progress.coerceIn(0f, 1f)
            view?.alpha = 0.65f + clamped * 0.35f
            view?.scaleX = 1f + clamped * 0.12f
            view?.scaleY = 1f + clamped * 0.12f
        }
        update(leftCue, left)
        update(upCue, up)
    }

    // Thumb coordinates are on-screen, so the host's screen position is subtracted. The cue is
    // skipped until it has been measured. Example at density 3 with the host at screen x 0 and
    // thumbX 900: the cue x is 900-192=708, clamped to 0..hostWidth-cueWidth.
    private fun positionCancelCue(thumbX: Float, thumbY: Float) {
        val cue = leftCue ?: return
        if (cue.width == 0 || cue.height == 0) return
        // Place the cue to the left of the thumb, kept inside the host.
        val location = IntArray(2).also { host.getLocationOnScreen(it) }
        cue.x = (thumbX - location[0] - dp(64)).coerceIn(
            0f,
            (host.width - cue.width).coerceAtLeast(0).toFloat()
        )
        cue.y = (thumbY - location[1] - cue.height / 2f).coerceIn(
            0f,
            (host.height - cue.height).coerceAtLeast(0).toFloat()
        )
    }

    // Refreshes every piece of capture chrome from state and lockRequested. The time reads
    // minutes:seconds, so 75 seconds shows as 1:15. The locked buttons stay disabled and dimmed
    // until capture is live, so Stop and Send cannot act during STARTING.
    private fun updateCaptureChrome() {
        val live = state in setOf(State.RECORDING, State.LOCKED)
        status?.apply {
            text = "${if (live) "●" else "◌"}  ${captureSeconds / 60}:${(captureSeconds % 60).toString().padStart(2, '0')}"
            setTextColor(if (live) AlvevikPalette.recording else ink)
            contentDescription = if (live) "Recording $captureSeconds seconds" else "Preparing recording"
        }
        lockBadge?.visibility = if (lockRequested) View.VISIBLE else View.GONE
        lockedButtons?.visibility = if (lockRequested) View.VISIBLE else View.GONE
        lockedButtons?.let { row -> for (index in 0 until row.childCount) {
            row.getChildAt(index).isEnabled = live
            row.getChildAt(index).alpha = if (live) 1f else 0.4f
        } }
        leftCue?.visibility = if (lockRequested) View.GONE else View.VISIBLE
        upCue?.visibility = if (lockRequested) View.GONE else View.VISIBLE
    }

    // The provider arrives asynchronously on the main executor, and the work is dropped if the
    // session moved on or left STARTING. Recording starts only when the preview reports STREAMING,
    // and a 10-second check fails the session if it is still STARTING by then. Any exception
    // during setup ends in fail.
    private fun openCamera(token: Long) {
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            if (token != epoch || state != State.STARTING || closed) return@addListener
            runCatching {
                camera = future.get()
                val provider = checkNotNull(camera)
                front = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                val finder = checkNotNull(viewfinder)
                preview = Preview.Builder().build().also { it.setSurfaceProvider(finder.surfaceProvider) }
                // Asks for SD quality, falling back to the nearest higher quality, or else a lower
                // one, when SD is unavailable. The front camera is mirrored.
                capture = VideoCapture.Builder(
                    Recorder.Builder().setQualitySelector(
                        QualitySelector.from(
                            Quality.SD,
                            FallbackStrategy.higherQualityOrLowerThan(Quality.SD)
                        )
                    ).build()
                ).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build()
                // The observer is registered before binding so it sees the stream come up. It also
                // resumes a recording paused by a flip once the new lens streams.
                finder.previewStreamState.observe(activity) { stream ->
                    if (token != epoch || closed || viewfinder != finder) return@observe
                    ready = stream == PreviewView.StreamState.STREAMING
                    if (ready && switching) {
                        switching = false
                        recording?.resume()
                    }
                    // startVideo refuses when a recording already exists, so repeated STREAMING
                    // reports do not start a second one.
                    if (ready && state == State.STARTING) startVideo(token)
                }
                bindCamera()
                finder.postDelayed({
                    if (token != epoch || state != State.STARTING) return@postDelayed
                    fail("Camera did not start. Hold again to retry.")
                }, 10_000)
            }.onFailure { fail("Could not open camera", it) }
        }, ContextCompat.getMainExecutor(activity))
    }

    // Throws when the chosen lens is missing, and callers catch this through runCatching. The 1:1
    // FILL_CENTER viewport is shared by preview and capture. unbindAll comes first so a flip
    // replaces the previous lens binding instead of adding to it.
    private fun bindCamera() {
        val provider = checkNotNull(camera)
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        require(provider.hasCamera(selector))
        val viewPort = ViewPort.Builder(Rational(1, 1), viewfinder?.display?.rotation ?: 0)
            .setScaleType(ViewPort.FILL_CENTER)
            .build()
        provider.unbindAll()
        provider.bindToLifecycle(
            activity,
            selector,
            UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(checkNotNull(preview))
                .addUseCase(checkNotNull(capture))
                .build()
        )
    }

    // Observers are removed before unbinding so stream changes caused by the unbind cannot trigger
    // startVideo or a resume.
    private fun releaseCamera() {
        viewfinder?.previewStreamState?.removeObservers(activity)
        camera?.unbindAll()
        ready = false; preview = null; capture = null
    }

    // Pauses the recording and rebinds to the other lens, and the stream observer resumes it once
    // that lens streams. If rebinding fails, the original lens is restored. If that also fails,
    // capture finishes into review with what was recorded so far.
    private fun flipCamera() {
        val provider = camera ?: return
        // Only flip while the current stream is live and no switch is pending.
        if (!ready || switching || state !in setOf(State.RECORDING, State.LOCKED)) return
        val target = if (front) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
        if (!provider.hasCamera(target)) { onMessage("Second camera unavailable"); return }
        switching = true; ready = false
        recording?.pause()
        front = !front
        runCatching { bindCamera() }.onFailure {
            front = !front
            runCatching { bindCamera() }.onFailure {
                finish(Finish.REVIEW)
                onMessage("Could not switch camera")
            }
        }
    }

    // Returns without acting if the session changed, capture already exists or the camera or
    // microphone permission was withdrawn. The file is capped at 12 MiB, which is 12,582,912
    // bytes. The recording is persistent so it survives the rebinding that a camera flip performs.
    private fun startVideo(token: Long) {
        if (token != epoch || state != State.STARTING || recording != null || !permissionsGranted(false)) return
        raw = File.createTempFile("alvevik-inline-", ".mp4", activity.cacheDir)
        val file = checkNotNull(raw)
        runCatching {
            recording = checkNotNull(capture).output
                .prepareRecording(activity, FileOutputOptions.Builder(file).setFileSizeLimit(12 * 1024 * 1024L).build())
                .withAudioEnabled()
                .asPersistentRecording()
                .start(ContextCompat.getMainExecutor(activity)) { event ->
                    if (token != epoch) { if (event is VideoRecordEvent.Finalize) file.delete(); return@start }
                    when (event) {
                        is VideoRecordEvent.Start -> if (state == State.STARTING) {
                            // A lock requested while starting takes effect here, so capture opens
                            // directly in LOCKED.
                            transition(if (lockRequested) State.LOCKED else State.RECORDING)
                            updateCaptureChrome()
                            onCaptureStarted()
                        }
                        is VideoRecordEvent.Status -> if (state in setOf(State.RECORDING, State.LOCKED)) {
                            // Nanoseconds are truncated to whole seconds, so 61,500,000,000
                            // becomes 61, and at 60 or more the capture finishes into review.
                            captureSeconds = event.recordingStats.recordedDurationNanos / 1_000_000_000
                            updateCaptureChrome()
                            if (captureSeconds >= 60 && state in setOf(State.RECORDING, State.LOCKED)) finish(Finish.REVIEW)
                        }
                        is VideoRecordEvent.Finalize -> {
                            recording = null
                            val action = finishAction ?: Finish.REVIEW
                            finishAction = null
                            releaseCamera()
                            if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED) {
                                fail("Recording could not finish. Hold to try again.", event.cause)
                            } else finalized(file, action, token)
                        }
                        else -> Unit
                    }
                }
        }.onFailure { fail("Could not start recording", it) }
    }

    // Audio starts synchronously, so the state skips the stream wait and moves straight to a
    // recording state. MediaRecorder stops itself at 60 seconds or 12 MiB and reports this through
    // the info listener, which then finishes into review. Any error fails the session.
    private fun startAudio(token: Long) {
        raw = File.createTempFile("alvevik-inline-", ".m4a", activity.cacheDir)
        val file = checkNotNull(raw)
        runCatching {
            MediaRecorder().also { audio = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100); setAudioEncodingBitRate(96_000)
                setOutputFile(file.absolutePath); setMaxDuration(60_000); setMaxFileSize(12 * 1024 * 1024L)
                setOnInfoListener { _, _, _ ->
                    if (token == epoch && state in setOf(State.RECORDING, State.LOCKED)) finish(Finish.REVIEW)
                }
                setOnErrorListener { _, _, _ -> if (token == epoch) fail("Audio recording failed") }
                prepare(); start()
            }
            audioStartedAt = SystemClock.elapsedRealtime()
            transition(if (lockRequested) State.LOCKED else State.RECORDING)
            updateCaptureChrome()
            onCaptureStarted()
            tickAudio(token)
        }.onFailure { fail("Could not start audio recording", it) }
    }

    // Polls every 250 ms. The loop ends on its own once the epoch changes, finish clears audio, or
    // the state leaves RECORDING and LOCKED.
    private fun tickAudio(token: Long) {
        if (token != epoch || audio == null || state !in setOf(State.RECORDING, State.LOCKED)) return
        captureSeconds = (SystemClock.elapsedRealtime() - audioStartedAt) / 1000
        updateCaptureChrome()
        host.postDelayed({ tickAudio(token) }, 250)
    }

    // Moves to FINALIZING and hides the capture controls. Audio is stopped and finalized right
    // away, while video only requests a stop, and its Finalize event later continues with
    // finishAction.
    private fun finish(action: Finish) {
        // Finishing before capture has started leaves nothing to keep.
        if (state == State.STARTING) {
            cancel()
            onMessage("Capture was not ready. Hold the record button again.")
            return
        }
        if (state !in setOf(State.RECORDING, State.LOCKED)) return
        val token = epoch
        finishAction = action
        transition(State.FINALIZING)
        captureActions?.visibility = View.GONE
        leftCue?.visibility = View.GONE
        upCue?.visibility = View.GONE
        status?.text = "Preparing…"
        if (audioOnly) {
            // fail returns Unit, so return fail(...) both reports the failure and leaves.
            val current = audio ?: return fail("Audio recording was interrupted")
            audio = null
            val stopped = runCatching { current.stop() }
            current.release()
            val file = checkNotNull(raw)
            // Example: a stop that throws on a 2-second file is ignored, because inspect finds a
            // usable recording of at least 250 ms.
            if (stopped.isFailure) {
                // A failed stop only matters if the file holds no usable recording.
                runCatching { inspect(file) }.getOrElse { return fail("Recording was too short. Hold to try again.", stopped.exceptionOrNull()) }
            }
            finalized(file, action, token)
        } else recording?.stop() ?: fail("Video recording was interrupted")
    }

    // Throws when the duration is under 250 ms or missing, or when a video lacks dimensions.
    // Rotation of 90 or 270 swaps the axes, so a 640x480 file at 90 degrees gives a 480x640 clip.
    // The retriever is released even when a check throws.
    private fun inspect(file: File): Clip {
        val reader = MediaMetadataRetriever()
        try {
            reader.setDataSource(file.absolutePath)
            val duration = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            require(duration >= 250) { "Recording too short" }
            if (audioOnly) return Clip(duration, 0, 0)
            val width = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            val height = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            require(width > 0 && height > 0)
            val rotation = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
            return if (rotation % 180 == 0) Clip(duration, width, height) else Clip(duration, height, width)
        } finally { reader.release() }
    }

    // Discards the file if the session moved on or the recorder was closed. A file that fails
    // inspection fails the session, and one that passes is sent in full or opened for review.
    private fun finalized(file: File, action: Finish, token: Long) {
        if (token != epoch || closed) { file.delete(); return }
        runCatching { inspect(file) }.onSuccess { clip ->
            if (action == Finish.SEND) export(file, clip, 0, clip.duration, token)
            else review(file, clip, token)
        }.onFailure { fail("Recording was too short. Hold to try again.", it) }
    }

    private fun stopReview() {
        reviewVideo?.stopPlayback(); reviewVideo = null
        reviewAudio?.release(); reviewAudio = null
    }

    // Builds the trim panel for the finished file. Any earlier players are released first, and the
    // capture-only references are cleared before newPanel discards their views. Both seek bars
    // count milliseconds over the whole clip.
    private fun review(file: File, clip: Clip, token: Long) {
        if (token != epoch) return
        stopReview()
        transition(State.REVIEW)
        leftCue = null; upCue = null; captureActions = null; lockedButtons = null; lockBadge = null
        val content = newPanel()
        status = label(if (audioOnly) "Review audio and trim" else "Review video and trim")
        content.addView(status)

        if (!audioOnly) {
            reviewVideo = VideoView(activity).apply { setVideoURI(Uri.fromFile(file)) }
            val reviewEdge = previewSize(280)
            val reviewFrame = FrameLayout(activity).apply {
                background = GradientDrawable().apply { setColor(dark); cornerRadius = dp(22).toFloat() }
                clipToOutline = true
                addView(reviewVideo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
            content.addView(reviewFrame, LinearLayout.LayoutParams(reviewEdge, reviewEdge))
        } else {
            // Prepared synchronously from the local file.
            reviewAudio = MediaPlayer().apply { setDataSource(file.absolutePath); prepare() }
        }

        val start = SeekBar(activity).apply { max = clip.duration.toInt() }
        val end = SeekBar(activity).apply { max = clip.duration.toInt(); progress = max }
        content.addView(label("Trim start"))
        content.addView(start, LinearLayout.LayoutParams(previewSize(280), dp(32)))
        content.addView(label("Trim end"))
        content.addView(end, LinearLayout.LayoutParams(previewSize(280), dp(32)))
        val selection = label("")
        content.addView(selection)
        fun refresh() { selection.text = "%.1fs – %.1fs".format(start.progress / 1000.0, end.progress / 1000.0) }
        fun watchSeek(bar: SeekBar, first: Boolean) {
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, user: Boolean) {
                    if (!user) return
                    // The start and end markers are kept at least 250 ms apart. Example: with end
                    // at 3000, dragging start to 2900 pulls it back to 2750.
                    if (first && progress > end.progress - 250) start.progress = (end.progress - 250).coerceAtLeast(0)
                    if (!first && progress < start.progress + 250) end.progress = (start.progress + 250).coerceAtMost(end.max)
                    // A player that was prepared but never started can't be paused.
                    reviewVideo?.pause(); reviewAudio?.takeIf { it.isPlaying }?.pause()
                    // Seeks the players to the marker being dragged, so the frame or sound at that
                    // point can be checked.
                    reviewVideo?.seekTo(bar.progress); reviewAudio?.seekTo(bar.progress)
                    refresh()
                }
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }
        watchSeek(start, true); watchSeek(end, false); refresh()

        // Plays from the trim start and polls every 70 ms, pausing once playback reaches the trim
        // end. The polling stops when review is left or the epoch changes, and each press starts
        // another polling chain.
        fun playSelection() {
            reviewVideo?.seekTo(start.progress); reviewAudio?.seekTo(start.progress)
            reviewVideo?.start(); reviewAudio?.start()
            fun tick() {
                if (token != epoch || state != State.REVIEW) return
                val position = reviewVideo?.currentPosition ?: reviewAudio?.currentPosition ?: return
                if (position >= end.progress) { reviewVideo?.pause(); reviewAudio?.pause() } else host.postDelayed(::tick, 70)
            }
            host.postDelayed(::tick, 70)
        }
        // Send releases the players and exports the selected range, and Cancel also reports
        // onUserCancel through controls.
        controls(
            content,
            "Play" to ::playSelection,
            "Send" to { stopReview(); export(file, clip, start.progress.toLong(), end.progress.toLong(), token) },
            "Cancel" to ::cancel
        )
    }

    // Audio, or video that is already square, is delivered unchanged when the full clip is kept.
    // Anything else is clipped to startMs..endMs, and video is also center-cropped to a square.
    // Crop bounds are normalized to -1..1, so a 640x480 clip gives x=0.75 and y=1, keeping the
    // middle 480 columns.
    private fun export(file: File, clip: Clip, startMs: Long, endMs: Long, token: Long) {
        if (token != epoch) return
        if ((audioOnly || clip.width == clip.height) && startMs == 0L && endMs == clip.duration) return deliver(file, token)
        transition(State.EXPORTING)
        val content = newPanel()
        status = label("Preparing ${if (audioOnly) "audio" else "square video"}…")
        content.addView(status)
        controls(content, "Cancel" to ::cancel)

        val media = MediaItem.Builder().setUri(Uri.fromFile(file)).setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).setEndPositionMs(endMs).build()
        ).build()
        val editedItem = EditedMediaItem.Builder(media).apply {
            if (audioOnly) setRemoveVideo(true) else {
                val x = if (clip.width > clip.height) clip.height.toFloat() / clip.width else 1f
                val y = if (clip.height > clip.width) clip.width.toFloat() / clip.height else 1f
                setEffects(Effects(emptyList(), listOf(Crop(-x, x, -y, y))))
            }
        }.build()
        // Only the unique name is kept: the empty file is deleted so the Transformer writes the
        // output itself.
        output = File.createTempFile("alvevik-inline-export-", if (audioOnly) ".m4a" else ".mp4", activity.cacheDir)
        val destination = checkNotNull(output)
        destination.delete()
        // Audio is encoded to AAC. Video, when present, is encoded to H.264.
        transformer = Transformer.Builder(activity).setAudioMimeType(MimeTypes.AUDIO_AAC).apply {
            if (!audioOnly) setVideoMimeType(MimeTypes.VIDEO_H264)
            addListener(object : Transformer.Listener {
                // The result is delivered only when it is square (for video) and between 1 byte
                // and 16 MiB, which is 16,777,216 bytes. Any other outcome goes to exportFailure.
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    if (token != epoch) { destination.delete(); return }
                    runCatching {
                        val result = inspect(destination)
                        require(audioOnly || result.width == result.height) { "Encoder did not produce a square" }
                        require(destination.length() in 1..(16 * 1024 * 1024)) { "Recording exceeds attachment limit" }
                    }.onSuccess { deliver(destination, token) }.onFailure { exportFailure(file, clip, token, it) }
                }
                override fun onError(composition: Composition, exportResult: ExportResult, exception: ExportException) {
                    if (token != epoch) { destination.delete(); return }
                    exportFailure(file, clip, token, exception)
                }
            })
        }.build()
        // start can throw synchronously, and that case is handled the same way as an asynchronous
        // error.
        runCatching { transformer?.start(editedItem, destination.absolutePath) }
            .onFailure { exportFailure(file, clip, token, it) }
    }

    // Deletes any partial output and returns to review of the original recording, so the user can
    // trim again or cancel. Nothing happens if the session has moved on.
    private fun exportFailure(file: File, clip: Clip, token: Long, error: Throwable) {
        output?.delete(); output = null; transformer = null
        if (token != epoch) return
        // Fall back to reviewing the original recording.
        review(file, clip, token)
        onMessage("Could not prepare recording. Your recording remains available to review.")
        Log.w("InlineRecorder", "Export failed", error)
    }

    // Finishes the session while keeping the given file, which may be raw or output. The epoch
    // increment discards pending callbacks, and teardown matches cancel except that only the file
    // not being delivered is deleted. The state returns to IDLE before onReadyFile, so the
    // callback already sees isBusy as false. The file is then no longer referenced by raw or
    // output, so later cancels do not delete it.
    private fun deliver(file: File, token: Long) {
        if (token != epoch || closed) { file.delete(); return }
        require(file.length() in 1..(16 * 1024 * 1024))
        // Read before the state is reset, because the callback needs the mode of the session being
        // delivered.
        val deliveredAudioOnly = audioOnly
        epoch++
        clearCaptureLayout()
        transformer = null
        stopReview(); releaseCamera()
        if (raw != file) raw?.delete()
        if (output != file) output?.delete()
        raw = null; output = null; finishAction = null; lockRequested = false
        host.removeAllViews(); host.visibility = View.GONE; panel = null; status = null; viewfinder = null
        lockedButtons = null; captureActions = null; lockBadge = null; leftCue = null; upCue = null
        transition(State.IDLE)
        onReadyFile(file, deliveredAudioOnly)
    }

    // Logs the cause when there is one, then cancels to IDLE before showing the message, so the
    // message appears once the recorder is already idle.
    private fun fail(message: String, error: Throwable? = null) {
        error?.let { Log.w("InlineRecorder", message, it) }
        cancel(); onMessage(message)
    }
}
