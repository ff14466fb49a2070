/*
 * Keeps one JSON job file per audio or video event under filesDir/transcription, named by a
 * SHA-256 key of account, chat and event id, with the retained media beside it as a .media file.
 * Jobs move through states: retain writes "pending", finish sets "ready" or "no_speech",
 * adoptReady moves finished jobs into the SharedPreferences queue as "queued", and acknowledged
 * marks them "delivered". Acknowledged also sets media_accepted, and adoptReady waits for that
 * flag. Every method that changes job files holds the shared LOCK, and writes go through atomic so
 * a job file is replaced whole.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.system.Os
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class TranscriptJobs(private val context: Context) {
    val directory = File(context.filesDir, "transcription").apply { mkdirs() }

    /**
     * Names are hex keys, so the order is stable but not chronological. A null from listFiles,
     * such as for an unreadable directory, gives an empty list.
     */
    fun jobs(): List<File> = directory.listFiles()
        ?.filter { it.extension == "json" }
        ?.sortedBy { it.name }
        ?: emptyList()

    fun retireAccount(account: String) = retire(account, null)

    fun retireRoom(account: String, room: String) = retire(account, room)

    /**
     * A null room matches every chat of the account. If a delete fails, check throws and the
     * remaining files are left unvisited.
     */
    private fun retire(account: String, room: String?) = synchronized(LOCK) {
        jobs().forEach { file ->
            val job = JSONObject(file.readText())
            if (job.optString("account") != account) return@forEach
            if (room != null && job.optString("chat") != room) return@forEach
            check(file.delete())
            File(directory, "${file.nameWithoutExtension}.media").delete()
        }
    }

    fun retain(source: File, event: Event, account: String, chat: String, direct: Boolean,
               schedule: Boolean = true) {
        // Only audio or video events whose source file still exists get a job.
        if (event.kind !in setOf("audio", "video") || !source.exists()) return
        synchronized(LOCK) {
            val stem = key(account, chat, event.id)
            val job = File(directory, "$stem.json")
            // An existing job means the event was already retained, so repeated calls do nothing
            // and never reset its state.
            if (job.exists()) return
            val media = File(directory, "$stem.media")
            // Hard-link the input when possible, otherwise copy it through a staging file.
            if (!media.exists()) runCatching { Os.link(source.absolutePath, media.absolutePath) }
                .getOrElse {
                    // Copying into a .pending file and syncing before the rename means a partial
                    // copy never appears under the .media name.
                    val staging = File(directory, "$stem.pending")
                    source.inputStream().use { input -> staging.outputStream().use { input.copyTo(it); it.fd.sync() } }
                    check(staging.renameTo(media)) { "Cannot retain transcription input" }
                }
            // media_accepted starts false and only acknowledged sets it, once the origin event is
            // confirmed.
            atomic(job, JSONObject()
                .put("account", account).put("chat", chat).put("direct", direct)
                .put("origin", event.id).put("source", media.name)
                .put("state", "pending").put("media_accepted", false))
        }
        // Scheduling happens after the lock is released.
        if (schedule) TranscriptWorker.schedule(context)
    }

    fun ensureQueuedMedia(prefs: SharedPreferences, account: String) {
        // Queue keys have the form "queue:<account>:<chat>". A value that is not a String is read
        // as an empty array.
        prefs.all.filter { it.key.startsWith("queue:$account:") }.forEach { (key, raw) ->
            val chat = key.removePrefix("queue:$account:")
            val events = JSONArray(raw as? String ?: "[]")
            for (i in 0 until events.length()) {
                val event = Event.read(events.getJSONObject(i))
                // Retain skips events that are not audio or video, missing queue-<id>.mp4 files
                // and already retained events, so running this again is harmless.
                retain(File(context.filesDir, "queue-${event.id}.mp4"), event, account, chat,
                    queuedDirect(prefs, account, chat))
            }
        }
    }

    fun adoptReady(prefs: SharedPreferences, account: String): List<Pair<String, Event>> {
        val adopted = mutableListOf<Pair<String, Event>>()
        synchronized(LOCK) {
            jobs().forEach { file ->
                val job = JSONObject(file.readText())
                if (job.optString("account") != account ||
                    job.optString("state") !in setOf("ready", "no_speech")) return@forEach
                // The outcome is recorded before the checks below, so eventFor reports no_speech
                // even for older jobs.
                if (job.optString("state") == "no_speech") job.put("transcriptionOutcome", "no_speech")
                val chat = job.getString("chat")
                val queueKey = "queue:$account:$chat"
                val queue = JSONArray(prefs.getString(queueKey, "[]"))
                val origin = job.getString("origin")
                // Until media_accepted is set, the job stays ready and is retried on a later call.
                if (!job.optBoolean("media_accepted")) return@forEach
                // While the original event is still in the queue, the transcript is held back.
                val alreadyQueued = (0 until queue.length()).any {
                    queue.getJSONObject(it).optString("id") == origin
                }
                if (alreadyQueued) return@forEach
                val event = eventFor(job)
                // After a crash between the prefs commit and the state write, the job is still
                // ready with its transcript already queued. This check stops a second copy.
                val transcriptAlreadyQueued = (0 until queue.length()).any {
                    queue.getJSONObject(it).optString("id") == event.id
                }
                if (!transcriptAlreadyQueued) queue.put(event.json().put("state", "Waiting"))
                // commit is synchronous. A false result throws before the job is marked queued.
                check(prefs.edit()
                    .putString(queueKey, queue.toString())
                    .putBoolean("direct:$account:$chat", job.getBoolean("direct")).commit())
                atomic(file, job.put("state", "queued"))
                // The media is only deleted once the transcript is in the queue.
                File(directory, job.getString("source")).delete()
                adopted += chat to event
            }
        }
        return adopted
    }

    fun acknowledged(event: Event, account: String? = null, chat: String? = null): Unit =
        synchronized(LOCK) {
            // A transcript event marks the queued job with the same derived id as delivered. An
            // audio or video event sets media_accepted on the job with that origin. Null account
            // or chat matches every job.
            if (event.kind !in setOf("transcript", "audio", "video")) return
            jobs().forEach { file ->
                val job = JSONObject(file.readText())
                if (account != null && job.optString("account") != account) return@forEach
                if (chat != null && job.optString("chat") != chat) return@forEach
                if (event.kind == "transcript") {
                    if (job.optString("state") == "queued" && eventFor(job).id == event.id) {
                        atomic(file, job.put("state", "delivered"))
                    }
                } else if (job.optString("origin") == event.id) {
                    atomic(file, job.put("media_accepted", true))
                }
            }
        }

    fun discardUnsent(account: String, chat: String, origin: String): Unit = synchronized(LOCK) {
        val file = File(directory, "${key(account, chat, origin)}.json")
        if (!file.exists()) return
        // Once the media is accepted, the job is kept. The media file is only removed if the job
        // file was actually deleted.
        if (JSONObject(file.readText()).optBoolean("media_accepted")) return
        if (file.delete()) {
            File(directory, "${file.nameWithoutExtension}.media").delete()
        }
    }

    /**
     * Gives one origin-to-state entry per job in the chat, since the key makes each origin unique
     * per account and chat.
     */
    fun localStates(account: String, chat: String): Map<String, String> =
        synchronized(LOCK) { jobs().mapNotNull {
            val job = JSONObject(it.readText())
            if (job.optString("account") != account || job.optString("chat") != chat) null
            else job.optString("origin") to job.optString("state")
        }.toMap() }

    /**
     * Pending jobs are left out because they have no "text" yet, and eventFor would throw on
     * getString("text").
     */
    fun localCaptionUpdates(account: String, chat: String): List<Event> = synchronized(LOCK) { jobs().mapNotNull {
        val job = JSONObject(it.readText())
        if (job.optString("account") != account || job.optString("chat") != chat ||
            job.optString("state") !in setOf("ready", "queued", "delivered", "no_speech")) {
            null
        } else eventFor(job)
    } }

    fun localTranscript(account: String, chat: String, origin: String): Pair<String, String>? =
        synchronized(LOCK) {
            val file = File(directory, "${key(account, chat, origin)}.json")
            if (!file.exists()) return null
            val job = JSONObject(file.readText())
            if (job.optString("state") !in setOf("ready", "queued", "delivered", "no_speech")) return null
            // Captions come back as a JSON string, or "" when the job has none.
            job.optString("text") to (job.optJSONArray("captions")?.toString() ?: "")
        }

    fun finish(file: File, text: String, captions: JSONArray = JSONArray()) = synchronized(LOCK) {
        // [BLANK_AUDIO] markers are removed, so a recording of only such markers ends up blank and
        // counts as no speech.
        val clean = text.replace("[BLANK_AUDIO]", "").trim()
        val normalized = JSONArray()
        var previousEnd = 0L
        for (index in 0 until captions.length()) {
            val caption = captions.getJSONObject(index)
            val start = caption.getLong("startMs")
            val end = caption.getLong("endMs")
            val value = caption.getString("text").replace("[BLANK_AUDIO]", "").trim()
            // Captions must be ordered and non-overlapping, each end within 86,400,000 ms. For
            // example, a start of 4000 after a previous end of 5000 fails. Empty captions are
            // dropped after this check but still advance previousEnd.
            require(start >= previousEnd && end > start && end <= 24 * 60 * 60 * 1000) { "Invalid caption timing" }
            previousEnd = end
            if (value.isNotEmpty()) normalized.put(JSONObject()
                .put("startMs", start).put("endMs", end).put("text", value))
        }
        // Merge neighbouring captions pairwise until at most 256 remain.
        var compact = normalized
        // Each pass roughly halves the list: 600 becomes 300 and then 150. With an odd count the
        // last caption passes alone, so 257 becomes 129.
        while (compact.length() > 256) {
            val reduced = JSONArray()
            var index = 0
            while (index < compact.length()) {
                val first = compact.getJSONObject(index)
                if (index + 1 < compact.length()) {
                    val second = compact.getJSONObject(index + 1)
                    // The merged caption keeps the first start, takes the second end and joins the
                    // texts with a space.
                    first.put("endMs", second.getLong("endMs"))
                        .put("text", "${first.getString("text")} ${second.getString("text")}")
                }
                reduced.put(first)
                index += 2
            }
            compact = reduced
        }
        for (index in 0 until compact.length()) {
            // This runs after merging, so joined text can exceed 2048 characters and fail here.
            require(compact.getJSONObject(index).getString("text").length <= 2048) { "Caption segment exceeds message limit" }
        }
        val job = JSONObject(file.readText())
            .put("text", clean).put("captions", compact)
            .put("transcriptionOutcome", if (clean.isBlank()) "no_speech" else "")
        // If a limit fails, require throws before any write, and the job keeps its previous state.
        require(eventFor(job).json().toString().length <= 32_768 &&
            compact.toString().length <= 30_000) { "Transcript exceeds message limit" }
        atomic(file, job.put("state", if (clean.isBlank()) "no_speech" else "ready"))
        // A ready job keeps its media until adoptReady queues it. A no_speech job drops it here.
        if (clean.isBlank()) File(directory, job.getString("source")).delete()
    }

    companion object {
        /**
         * A single monitor shared by every instance, so separate TranscriptJobs objects still
         * serialize their file access.
         */
        internal val LOCK = Any()
        /**
         * NUL separators keep ("a","bc") apart from ("ab","c"). The result is 64 lowercase hex
         * characters.
         */
        fun key(account: String, chat: String, origin: String) = MessageDigest.getInstance("SHA-256")
            .digest("$account\u0000$chat\u0000$origin".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        fun eventFor(job: JSONObject): Event {
            // The id is derived from the job alone, so each call gives the same id that
            // acknowledged and adoptReady compare against.
            val id = "transcript-" + key(job.getString("account"), job.getString("chat"), job.getString("origin")).take(48)
            return Event(id, "transcript", job.getString("text"), target = job.getString("origin"),
                captions = job.optJSONArray("captions")?.toString() ?: "",
                transcriptionOutcome = job.optString("transcriptionOutcome").ifBlank { if (job.optString("state") == "no_speech") "no_speech" else "" })
        }
        fun atomic(file: File, value: JSONObject) {
            // The value is written and synced to a .new sibling, then renamed over the target, so
            // readers see either the old or the new content.
            val staging = File(file.parentFile, "${file.name}.new")
            staging.outputStream().use { it.write(value.toString().toByteArray(Charsets.UTF_8)); it.fd.sync() }
            check(staging.renameTo(file))
        }
        /**
         * Schedules both workers: the model one and the transcript one.
         */
        fun bootstrap(context: Context) {
            WhisperModelWorker.schedule(context)
            TranscriptWorker.schedule(context)
        }
    }
}
