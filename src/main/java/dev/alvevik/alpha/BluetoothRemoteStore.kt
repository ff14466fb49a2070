/*
 * Persists the selected remote, a name and profile kind per remote, and each remote's bindings in
 * SharedPreferences. Every remote-specific key is built from the same JSON of descriptor, vendor
 * and product: names and kinds add a prefix, bindings use it bare. Reads swallow parse errors and
 * fall back to null or empty bindings, and writes are applied asynchronously.
 */
package dev.alvevik.alpha

import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class BluetoothRemoteStore(private val preferences: SharedPreferences) {
    /**
     * Parses the string select stored; a missing or malformed value gives null instead of
     * throwing.
     */
    fun selected(): RemoteIdentity? = try {
        val value = preferences.getString("selected_remote", null) ?: return null
        JSONObject(value).let { RemoteIdentity(it.getString("descriptor"), it.getInt("vendor"), it.getInt("product")) }
    } catch (_: Exception) {
        null
    }

    fun select(id: RemoteIdentity) { preferences.edit().putString("selected_remote", key(id)).apply() }

    fun profileKind(id: RemoteIdentity): String? = preferences.getString("kind:${key(id)}", null)

    fun deviceName(id: RemoteIdentity): String? = preferences.getString("name:${key(id)}", null)

    fun rememberName(id: RemoteIdentity, name: String) {
        preferences.edit().putString("name:${key(id)}", name).apply()
    }

    fun setProfileKind(id: RemoteIdentity, kind: String) { preferences.edit().putString("kind:${key(id)}", kind).apply() }

    private fun key(id: RemoteIdentity) = JSONObject()
        .put("descriptor", id.descriptor)
        .put("vendor", id.vendorId)
        .put("product", id.productId)
        .toString()

    /**
     * One bad entry, such as an unknown enum name or missing field, discards the whole list, not
     * just that item. A target is read only for OPEN_CHAT, and stopRecordingOnPress defaults to
     * false when absent.
     */
    fun load(id: RemoteIdentity): RemoteBindings = try {
        preferences.getString(key(id), null)?.let(::JSONArray)?.let { array ->
            RemoteBindings((0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val action = RemoteAction.valueOf(item.getString("action"))
                RemoteBinding(
                    item.getInt("control"),
                    RemoteGesture.valueOf(item.getString("gesture")),
                    action,
                    if (action == RemoteAction.OPEN_CHAT) RemoteTarget(
                        item.getString("account"),
                        item.getString("conversation"),
                        item.getBoolean("group"),
                    ) else null,
                    item.optBoolean("stopRecordingOnPress", false),
                )
            })
        } ?: RemoteBindings()
    } catch (_: Exception) {
        RemoteBindings()
    }

    fun save(id: RemoteIdentity, bindings: RemoteBindings) {
        val array = JSONArray()
        // Target fields are written only when a binding has one.
        bindings.entries.forEach { binding ->
            array.put(JSONObject().put("control", binding.control).put("gesture", binding.gesture.name).put("action", binding.action.name).put("stopRecordingOnPress", binding.stopRecordingOnPress).also { item ->
                binding.target?.let { item.put("account", it.account).put("conversation", it.conversation).put("group", it.group) }
            })
        }
        preferences.edit().putString(key(id), array.toString()).apply()
    }

    /**
     * Deletes only the bindings; the remembered name, kind and selection stay.
     */
    fun remove(id: RemoteIdentity) { preferences.edit().remove(key(id)).apply() }
}
