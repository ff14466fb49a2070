/*
 * Watches key events from one chosen external input device and turns presses of configured
 * controls into gestures: in learning mode each recognized gesture is reported, otherwise the
 * first binding matching control and gesture is fired. start registers for device add, change and
 * remove callbacks on the main looper, and stop unregisters and clears pending state. dispatch
 * consumes nothing until configure has set both an identity and a non-null scope. After each
 * accepted key edge, schedule arms a timer at the recognizer's next deadline, so gestures that
 * depend on elapsed time resolve without further key events.
 */
package dev.alvevik.alpha

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent

class BluetoothRemoteController(
    context: Context,
    private val resolveIdentity: (Int) -> RemoteIdentity? = { InputDevice.getDevice(it)?.let(::identityOf) },
    private val onAction: (RemoteBinding) -> Unit,
    private val onRecognized: (Int, RemoteGesture) -> Unit,
    private val onDevicesChanged: () -> Unit = {},
) : InputManager.InputDeviceListener {
    private val manager = context.getSystemService(Context.INPUT_SERVICE) as InputManager
    private val handler = Handler(Looper.getMainLooper())
    private val dedup = RemoteEventDeduplicator()
    private var active = false
    private var identity: RemoteIdentity? = null
    private var bindings = RemoteBindings()
    private var scope: Any? = null
    private var learning = false

    // Drops gestures that finish after stop or once the scope is cleared, since a timer or late
    // event can still reach here.
    private val recognizer = RemoteGestureRecognizer { control, gesture ->
        if (!active || scope == null) return@RemoteGestureRecognizer
        if (learning) onRecognized(control, gesture)
        else bindings.entries.firstOrNull { it.control == control && it.gesture == gesture }?.let(onAction)
    }
    // Uses the uptime clock, the same base as KeyEvent event times and postAtTime, then re-arms
    // for whatever deadline remains.
    private val tick = Runnable { recognizer.advance(SystemClock.uptimeMillis()); schedule() }

    fun start() {
        if (active) return
        active = true
        manager.registerInputDeviceListener(this, handler)
    }

    fun stop() {
        if (active) manager.unregisterInputDeviceListener(this)
        active = false
        reset()
    }

    fun configure(id: RemoteIdentity?, newBindings: RemoteBindings, contextKey: Any?, learningMode: Boolean) {
        // Any change to identity, scope, mode or binding list discards half-finished gestures so
        // they are not matched against the new setup; an identical call keeps them.
        if (identity != id || scope != contextKey || learning != learningMode || bindings.entries != newBindings.entries) reset()
        identity = id
        bindings = newBindings
        scope = contextKey
        learning = learningMode
    }

    fun reset() {
        handler.removeCallbacks(tick)
        recognizer.reset()
        dedup.reset()
    }

    private fun schedule() {
        // Clearing first keeps at most one tick pending; with no deadline nothing is posted.
        handler.removeCallbacks(tick)
        recognizer.nextDeadline?.let { handler.postAtTime(tick, it) }
    }

    fun dispatch(event: KeyEvent): Boolean {
        // Only down and up edges are handled; other actions, and every event before configuration,
        // are left to the rest of the app.
        if (!active || scope == null || identity == null || event.action !in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) return false
        if (resolveIdentity(event.deviceId) != identity) return false
        // Outside learning, keys with no binding on this remote pass through unconsumed.
        if (!learning && bindings.entries.none { it.control == event.keyCode }) return false
        val key = RemoteEventDeduplicator.Event(
            event.deviceId,
            event.keyCode,
            event.action,
            event.downTime,
            event.eventTime,
            event.repeatCount
        )
        // Duplicates are still consumed so they don't leak to other handlers, but never reach the
        // recognizer.
        if (!dedup.accept(key)) return true
        // A cancelled key aborts every gesture in progress, not just this key's.
        if (event.isCanceled) {
            reset()
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            // The last argument tells the recognizer whether holding matters for this key: always
            // in learning, otherwise only if a HOLD binding exists.
            recognizer.keyDown(
                event.keyCode,
                event.eventTime,
                event.repeatCount > 0,
                learning || bindings.entries.any { it.control == event.keyCode && it.gesture == RemoteGesture.HOLD }
            )
        } else {
            // Likewise, waiting for a second tap is needed only in learning or when a DOUBLE_TAP
            // binding exists for the key.
            recognizer.keyUp(
                event.keyCode,
                event.eventTime,
                learning || bindings.entries.any { it.control == event.keyCode && it.gesture == RemoteGesture.DOUBLE_TAP }
            )
        }
        schedule()
        // Consume both edges of every configured control.
        return true
    }

    // Any device change may swap which device sends a key code, so pending gestures are dropped
    // before listeners are told.
    override fun onInputDeviceAdded(deviceId: Int) {
        reset()
        onDevicesChanged()
    }

    override fun onInputDeviceChanged(deviceId: Int) {
        reset()
        onDevicesChanged()
    }

    override fun onInputDeviceRemoved(deviceId: Int) {
        reset()
        onDevicesChanged()
    }

    companion object {
        /**
         * Returns null for virtual, built-in or blank-descriptor devices, and for every device
         * below Android Q, where isExternal does not exist.
         */
        fun identityOf(device: InputDevice): RemoteIdentity? =
            device.takeIf { !it.isVirtual && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isExternal && !it.descriptor.isNullOrBlank() }
                ?.let { RemoteIdentity(it.descriptor, it.vendorId, it.productId) }
    }
}
