/*
 * Moves a finished recording into app storage with a JSON envelope naming its account, chat and
 * event, so it can be picked up later. stage keeps the media as queue-<id>.mp4, writes the
 * envelope through a .new file and a rename, then hands the media to TranscriptJobs. adopt
 * re-registers each envelope for one account, queues its event in preferences, and deletes the
 * envelope only once that queue is committed.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class RecordingHandoff(private val context: Context) {
    fun stage(source: File, event: Event, account: String, chat: String, direct: Boolean): File {
        // The id becomes part of file names, so it is limited to letters, digits, underscore and
        // hyphen.
        require(event.id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        // Accepts 1 byte to 16 MiB; an empty or missing file has length 0 and fails.
        require(source.length() in 1..16_777_216L)
        val media = File(context.filesDir, "queue-${event.id}.mp4")
        check(source.renameTo(media)) { "Could not retain recording locally" }
        val writing = File(context.filesDir, "handoff-${event.id}.new")
        val envelope = File(context.filesDir, "handoff-${event.id}.json")
        try {
            // Flush the retained recording to disk before writing its manifest.
            FileOutputStream(media, true).use { output -> output.fd.sync() }
            writing.outputStream().use { output ->
                output.write(JSONObject()
                    .put("account", account)
                    .put("chat", chat)
                    .put("direct", direct)
                    .put("event", event.json())
                    .toString()
                    .toByteArray())
                output.fd.sync()
            }
            // The rename publishes the envelope in one step, so adopt never reads a partly written
            // one.
            check(writing.renameTo(envelope)) { "Could not save recording handoff" }
        } catch (error: Exception) {
            // The recording goes back to its original path and the partial file is removed before
            // the error is rethrown.
            media.renameTo(source)
            writing.delete()
            throw error
        }
        TranscriptJobs(context).retain(media, event, account, chat, direct)
        return media
    }

    fun adopt(preferences: SharedPreferences, account: String) {
        context.filesDir.listFiles().orEmpty()
            .filter { it.name.startsWith("handoff-") && it.name.endsWith(".json") }
            .sortedBy(File::lastModified)
            .forEach { envelope ->
                val saved = JSONObject(envelope.readText())
                if (saved.getString("account") != account) return@forEach
                val savedEvent = saved.getJSONObject("event")
                TranscriptJobs(context).retain(
                    File(context.filesDir, "queue-${savedEvent.getString("id")}.mp4"),
                    Event.read(savedEvent),
                    account,
                    saved.getString("chat"),
                    saved.getBoolean("direct"),
                )
                val key = "queue:$account:${saved.getString("chat")}"
                val queue = JSONArray(preferences.getString(key, "[]"))
                // Skipping an id that is already queued means a repeated adoption, after a crash
                // before the envelope is deleted, does not queue the recording twice.
                if (!(0 until queue.length()).any {
                        queue.getJSONObject(it).optString("id") == savedEvent.getString("id")
                    }
                ) {
                    queue.put(savedEvent.put("state", "Waiting"))
                }
                check(preferences.edit()
                    .putString(key, queue.toString())
                    .putBoolean("direct:$account:${saved.getString("chat")}", saved.getBoolean("direct"))
                    .commit()) { "Cannot save outgoing recording" }
                check(envelope.delete()) { "Cannot complete recording handoff" }
            }
    }
}
