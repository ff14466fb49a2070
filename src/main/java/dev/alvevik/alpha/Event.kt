/*
 * Event holds one chat event as flat fields, keeping JSON arrays and objects as their text form.
 * json() builds the outgoing JSONObject, and read() builds an Event from a received one. The two
 * are not exact inverses: read() fills timestamp, reactions, ownReaction and most assistant
 * fields, which json() never writes. Array fields pass through as text, so read() stores
 * toString() output and json() parses it again with JSONArray.
 */
package dev.alvevik.alpha

import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

data class Event(
    val id: String,
    val kind: String,
    val text: String = "",
    val media: String = "",
    val target: String = "",
    val quiet: Boolean = false,
    val replyTo: String = "",
    val timestamp: Long = 0,
    val reactions: String = "",
    val assistant: String = "",
    val assistantName: String = "",
    val fileName: String = "",
    val mimeType: String = "",
    val fileSize: Long = 0,
    val captions: String = "",
    val videoMessage: Boolean = false,
    val transcriptGenerated: Boolean = false,
    val transcriptManual: Boolean = false,
    // Null when the received JSON has no ownReaction key.
    val ownReaction: String? = null,
    val transcriptionOutcome: String = "",
    // Stored as JSON array text.
    val emojis: String = "",
    val ownReactions: String = "",
    val assistantExpression: String = "",
    val assistantSources: String = "",
    // IANA time zone ID; defaults to the device's zone.
    val timezone: String = TimeZone.getDefault().id,
    val assistantRequester: String = "",
    // Stored as JSON array text.
    val assistantClipReferences: String = "",
) {
    fun json(): JSONObject {
        // Optional fields are written only when set.
        val result = JSONObject().put("id", id).put("kind", kind)
        // Delete events carry no text key, even when text is set.
        if (kind != "delete") result.put("text", text)
        if (timezone.isNotBlank()) result.put("timezone", timezone)
        if (media.isNotEmpty()) result.put("media", media)
        if (assistantClipReferences.isNotBlank())
            // Re-parses the stored text, so text that is not a valid JSON array makes JSONArray
            // throw a JSONException.
            result.put("assistantClipReferences", JSONArray(assistantClipReferences))
        if (target.isNotEmpty()) result.put("target", target)
        if (quiet) result.put("quiet", true)
        if (replyTo.isNotEmpty()) result.put("replyTo", replyTo)
        if (fileName.isNotEmpty()) result.put("fileName", fileName)
        if (mimeType.isNotEmpty()) result.put("mimeType", mimeType)
        // A zero or negative size is left out, so a receiver sees no fileSize key.
        if (fileSize > 0) result.put("fileSize", fileSize)
        if (captions.isNotBlank()) result.put("captions", JSONArray(captions))
        // For video events the flag is always written, so an explicit false is sent rather than a
        // missing key.
        if (kind == "video") result.put("videoMessage", videoMessage)
        if (transcriptGenerated) result.put("transcriptGenerated", true)
        if (transcriptManual) result.put("transcriptManual", true)
        if (transcriptionOutcome.isNotBlank()) result.put("transcriptionOutcome", transcriptionOutcome)
        if (kind == "reaction") {
            // A stored emojis array takes precedence; otherwise a single emoji in text is wrapped.
            // For example, text "👍" with no emojis gives ["👍"], and both empty gives [].
            val values = if (emojis.isNotBlank()) JSONArray(emojis) else JSONArray().also {
                if (text.isNotEmpty()) it.put(text)
            }
            result.put("emojis", values)
        }
        if (ownReactions.isNotBlank()) result.put("ownReactions", JSONArray(ownReactions))
        return result
    }

    companion object {
        /**
         * getString throws if id or kind is missing, while the optional keys fall back to "",
         * false or 0. A missing timezone therefore becomes "" rather than the device zone, and
         * json() then omits it. The has() check keeps an absent ownReaction as null, apart from an
         * empty string.
         */
        fun read(json: JSONObject): Event = Event(
            id = json.getString("id"),
            kind = json.getString("kind"),
            text = json.optString("text"),
            media = json.optString("media"),
            target = json.optString("target"),
            quiet = json.optBoolean("quiet"),
            replyTo = json.optString("replyTo"),
            timestamp = json.optLong("timestamp"),
            reactions = json.optJSONObject("reactions")?.toString().orEmpty(),
            assistant = json.optString("assistant"),
            assistantName = json.optString("assistantName"),
            fileName = json.optString("fileName"),
            mimeType = json.optString("mimeType"),
            fileSize = json.optLong("fileSize"),
            captions = json.optJSONArray("captions")?.toString().orEmpty(),
            videoMessage = json.optBoolean("videoMessage"),
            transcriptGenerated = json.optBoolean("transcriptGenerated"),
            transcriptManual = json.optBoolean("transcriptManual"),
            ownReaction = if (json.has("ownReaction")) json.optString("ownReaction") else null,
            transcriptionOutcome = json.optString("transcriptionOutcome"),
            emojis = json.optJSONArray("emojis")?.toString().orEmpty(),
            ownReactions = json.optJSONArray("ownReactions")?.toString().orEmpty(),
            assistantExpression = json.optString("assistantExpression"),
            assistantSources = json.optJSONArray("assistantSources")?.toString().orEmpty(),
            timezone = json.optString("timezone"),
            assistantRequester = json.optString("assistantRequester"),
            assistantClipReferences = json.optJSONArray("assistantClipReferences")?.toString().orEmpty(),
        )
    }
}
