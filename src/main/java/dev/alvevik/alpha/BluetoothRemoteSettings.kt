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
 * held or double-tapped) and bind that gesture to an action (Open chat to one of [account]'s
 * [chats]); tapping a binding removes it. [learn] puts the activity's BluetoothRemoteController in learning mode with the callback for the
 * recognized gesture (null ends it); [changed] configures the controller again after a change.
 */
internal class BluetoothRemoteSettings(
    private val context: Context,
    private val body: LinearLayout,
    private val store: BluetoothRemoteStore,
    private val account: String,
    private val chats: List<ChatListItem>,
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
            val target = binding.target?.let { target -> chats.firstOrNull { it.key == target.conversation }?.title ?: target.conversation }
            val label = listOfNotNull(binding.action.label, target, "stops recording".takeIf { binding.stopRecordingOnPress }).joinToString(" · ")
            AlvevikSurfaces.action(buttons, "${name(binding.control, binding.gesture)}: $label", detail = "Tap to remove") {
                save(id, bindings.remove(binding))
            }
        }
    }

    /**
     * Binds the learned gesture to the chosen action: Open chat asks for the chat, a press of
     * Play/pause whether it stops and sends a recording instead. A gesture bound already is
     * replaced only when confirmed.
     */
    private fun choose(id: RemoteIdentity, bindings: RemoteBindings, control: Int, gesture: RemoteGesture) {
        fun bind(binding: RemoteBinding) {
            val conflict = bindings.conflict(binding)
            if (conflict == null) save(id, bindings.assign(binding))
            else AlertDialog.Builder(context).setTitle("Replace “${conflict.action.label}”?")
                .setPositiveButton("Replace") { _, _ -> save(id, bindings.assign(binding, reassign = true)) }
                .setNegativeButton("Cancel", null)
                .show()
        }
        val actions = RemoteAction.entries
        AlertDialog.Builder(context).setTitle(name(control, gesture))
            .setItems(actions.map { it.label }.toTypedArray()) { _, which ->
                val action = actions[which]
                if (action == RemoteAction.OPEN_CHAT) AlertDialog.Builder(context).setTitle(action.label)
                    .setItems(chats.map { it.title }.toTypedArray()) { _, chat ->
                        bind(RemoteBinding(control, gesture, action, RemoteTarget(account, chats[chat].key, !chats[chat].direct)))
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                else if (action == RemoteAction.PLAY_PAUSE && gesture == RemoteGesture.PRESS) AlertDialog.Builder(context)
                    .setTitle("Stop recording on press?")
                    .setMessage("While recording, a press stops and sends the recording.")
                    .setPositiveButton("Stop recording") { _, _ -> bind(RemoteBinding(control, gesture, action, stopRecordingOnPress = true)) }
                    .setNegativeButton("Play/pause only") { _, _ -> bind(RemoteBinding(control, gesture, action)) }
                    .show()
                else bind(RemoteBinding(control, gesture, action))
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
