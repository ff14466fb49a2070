/*
 * Reads a small JSON array of quoted-message references and compares a stored JSON object against
 * one reference. read checks every item and returns an empty list on any failure, while matches
 * compares all six fields.
 */
package dev.alvevik.alpha

import org.json.JSONArray
import org.json.JSONObject

data class AssistantClipReference(
    val referenceId: String,
    val room: String,
    val sender: String,
    val id: String,
    val timestamp: Long,
    val quote: String,
) {
    /**
     * optString and optLong give an empty string or 0 for absent keys, so an object missing a
     * field cannot match a reference that read accepted.
     */
    fun matches(value: JSONObject): Boolean =
        value.optString("referenceId") == referenceId &&
            value.optString("room") == room &&
            value.optString("sender") == sender &&
            value.optString("id") == id &&
            value.optLong("timestamp") == timestamp &&
            value.optString("quote") == quote

    companion object {
        /**
         * A malformed array, a missing key or a failed check discards the whole list. Duplicate
         * referenceIds keep the first entry, so [a, b, a] gives [a, b].
         */
        fun read(raw: String): List<AssistantClipReference> = runCatching {
            val value = JSONArray(raw)
            // The three-item cap is checked before duplicates are removed, so four items fail even
            // if some repeat.
            require(value.length() <= 3)
            (0 until value.length()).map { index ->
                val item = value.getJSONObject(index)
                AssistantClipReference(
                    item.getString("referenceId"),
                    item.getString("room"),
                    item.getString("sender"),
                    item.getString("id"),
                    item.getLong("timestamp"),
                    item.getString("quote"),
                ).also {
                    require(
                        it.referenceId.isNotBlank() &&
                            it.room.isNotBlank() &&
                            it.sender.isNotBlank() &&
                            it.id.isNotBlank() &&
                            it.timestamp > 0 &&
                            it.quote.isNotBlank() &&
                            it.quote.length <= 4096,
                    )
                }
            }.distinctBy { it.referenceId }
        }.getOrDefault(emptyList())
    }
}
