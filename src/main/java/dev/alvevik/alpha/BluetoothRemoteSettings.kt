package dev.alvevik.alpha

import android.app.AlertDialog
import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

/**
 * The Bluetooth controls page: choose the connected remote, learn one of its buttons (pressed,
 * held or double-tapped) and bind that gesture to an action; tapping a binding removes it.
 * [learn] puts the activity's BluetoothRemoteController in learning mode with the callback for the
 * recognized gesture (null ends it); [changed] configures the controller again after a change.
 */
internal class BluetoothRemoteSettings(
    private val context: Context,
    private val body: LinearLayout,
    private val store: BluetoothRemoteStore,
    private val learn: (((Int, RemoteGesture) -> Unit)?) -> Unit,
    private val changed: () -> Unit,
) {
    init {
        body.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            // Leaving the page ends learning, so the remote's buttons run their actions again.
            override fun onViewDetachedFromWindow(view: View) = learn(null)
        })
        render()
    }

    private fun render(status: String = "") {
        body.removeAllViews()
        AlvevikSurfaces.prepareBody(body)
        val selected = store.selected()
        val remotes = AlvevikSurfaces.card(body, "Remote")
        val manager = context.getSystemService(InputManager::class.java)
        val connected = manager.inputDeviceIds.toList().mapNotNull(InputDevice::getDevice)
            .mapNotNull { device -> BluetoothRemoteController.identityOf(device)?.let { it to device.name } }
        if (connected.isEmpty()) AlvevikSurfaces.text(remotes, "Connect a Bluetooth remote in Android settings.", secondary = true)
        connected.forEach { (id, name) ->
            AlvevikSurfaces.action(remotes, if (id == selected) "$name  ✓" else name, "audio") {
                store.select(id)
                store.rememberName(id, name)
                changed()
                render()
            }
        }
        val id = selected ?: return
        val buttons = AlvevikSurfaces.card(body, "Buttons")
        AlvevikSurfaces.action(buttons, "Learn a button", "record", "Press, hold or double-tap it on ${store.deviceName(id) ?: "the remote"}") {
            render("Waiting for a button…")
            learn { control, gesture ->
                learn(null)
                render()
                choose(id, store.load(id), control, gesture)
            }
        }
        if (status.isNotEmpty()) AlvevikSurfaces.text(buttons, status, secondary = true)
        val bindings = store.load(id)
        bindings.entries.forEach { binding ->
            AlvevikSurfaces.action(buttons, "${name(binding.control, binding.gesture)}: ${binding.action.label}", detail = "Tap to remove") {
                save(id, bindings.remove(binding))
            }
        }
    }

    /** Binds the learned gesture to the chosen action; a gesture bound already is replaced only when confirmed. */
    private fun choose(id: RemoteIdentity, bindings: RemoteBindings, control: Int, gesture: RemoteGesture) {
        // An open-chat binding needs a chosen chat, which this page does not offer.
        val actions = RemoteAction.entries - RemoteAction.OPEN_CHAT
        AlertDialog.Builder(context).setTitle(name(control, gesture))
            .setItems(actions.map { it.label }.toTypedArray()) { _, which ->
                val binding = RemoteBinding(control, gesture, actions[which])
                val conflict = bindings.conflict(binding)
                if (conflict == null) save(id, bindings.assign(binding))
                else AlertDialog.Builder(context).setTitle("Replace “${conflict.action.label}”?")
                    .setPositiveButton("Replace") { _, _ -> save(id, bindings.assign(binding, reassign = true)) }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun save(id: RemoteIdentity, bindings: RemoteBindings) {
        store.save(id, bindings)
        changed()
        render()
    }

    private fun name(control: Int, gesture: RemoteGesture): String {
        val key = KeyEvent.keyCodeToString(control).removePrefix("KEYCODE_").lowercase().replace('_', ' ')
        return "${key.replaceFirstChar(Char::uppercase)} · " + when (gesture) {
            RemoteGesture.PRESS -> "press"
            RemoteGesture.HOLD -> "hold"
            RemoteGesture.DOUBLE_TAP -> "double-tap"
        }
    }
}
