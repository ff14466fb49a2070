/*
 * Records the user's own reaction per account, conversation and target message under a
 * colon-joined preference key; blank reaction text removes the entry.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONArray
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

fun ownReactionKey(account: String, conversation: String, message: String): String =
    "ownReaction:$account:$conversation:$message"

fun SharedPreferences.Editor.recordOwnReaction(
    account: String,
    conversation: String,
    event: Event,
) {
    if (event.kind != "reaction") return
    val key = ownReactionKey(account, conversation, event.target)
    if (event.text.isBlank()) remove(key) else putString(key, event.text)
}

/**
 * Background catch-up: delivers messages queued on the device in bounded batches, then
 * refreshes the history of the last open room, and disconnects whatever the outcome.
 */
class AccountSyncWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
    companion object {
        @Volatile var uiActive = false
        /** Set by MainActivity while it owns delivery (uiActive): starts its delivery. */
        @Volatile var foregroundDelivery: (() -> Unit)? = null

        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "alvevik-account-catchup",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(AccountSyncWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            )
        }

        /**
         * This uses the same unique name as schedule. It appends after work already queued under
         * that name rather than being dropped as KEEP would do, so transcripts get a run of their
         * own.
         */
        fun scheduleTranscriptDelivery(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "alvevik-account-catchup",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(AccountSyncWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            )
        }

        internal fun tls(context: Context): LabTls? = null

        /**
         * Sends [item] of [room]'s queue (stored under [key]); true when it may leave the queue.
         * This worker and MainActivity, while it owns the connection, both deliver through it.
         */
        internal fun sendQueued(context: Context, prefs: SharedPreferences, account: Session, connection: XMPPTCPConnection,
                                key: String, item: JSONObject, room: String, direct: Boolean): Boolean {
            var event = Event.read(item)
            // Media whose address is not yet https is still on the device and must be
            // uploaded before it can be sent.
            if (event.kind in setOf("video", "audio", "image", "file") && !event.media.startsWith("https://")) {
                val recording = File(context.filesDir, "queue-${event.id}.mp4")
                val mime = when (event.kind) {
                    "audio" -> "audio/mp4"
                    "image" -> "image/jpeg"
                    "file" -> "application/octet-stream"
                    else -> "video/mp4"
                }.let { event.mimeType.ifBlank { null } ?: it }
                val serviceUpload = AttachmentTransport(account).upload(
                    connection, recording, mime, event.fileName
                )
                // Only video may fall back to the account's PUT upload when the
                // transport returns null.
                if (serviceUpload == null && event.kind != "video") {
                    error("Audio requires standard recording upload support")
                }
                val remote = serviceUpload ?: account.api(
                    "PUT",
                    event.media + if (direct) "?peer=" + Uri.encode(room)
                    else "?room=" + Uri.encode(room),
                    recording.readBytes(),
                    mime
                ).let(::JSONObject).getString("media")
                // The remote address and Waiting state are committed right away, so a
                // later retry sends the uploaded copy instead of uploading it again. A
                // failed commit throws and ends in retryBounded. The queue is re-read, so an
                // item queued meanwhile is kept.
                event = event.copy(media = remote)
                val json = JSONArray(prefs.getString(key, "[]"))
                for (index in 0 until json.length()) {
                    if (json.getJSONObject(index).optString("id") == event.id) json.put(index, event.json().put("state", "Waiting"))
                }
                check(prefs.edit().putString(key, json.toString()).commit())
            }
            if (direct) {
                val request = JSONObject().put("jid", room).put("event", event.json())
                if (event.kind in setOf("audio", "image", "file", "transcript")) {
                    XmppControlApi(connection, account.jid.substringAfter('@')).execute(
                        ControlRequest(ControlOperation.DIRECT_SEND, null, request)
                    )
                } else {
                    account.api("POST", "/direct", request.toString().toByteArray(Charsets.UTF_8))
                }
                return true
            }
            // If the native group send succeeds, the multi-user chat fallback is
            // skipped. That fallback only carries kinds other than audio, image,
            // file and transcript.
            if (account.sendGroup(room, event)) return true
            if (event.kind in setOf("audio", "image", "file", "transcript")) {
                error("This server does not support native media/transcript messages")
            }
            val chat = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom(room))
            try {
                if (!chat.isJoined) chat.join(Resourcepart.from(account.nickname))
                val message = StanzaCodec.encode(event)
                chat.sendMessage(message)
                // Acknowledge only once the server's history shows the message from this account.
                // An unverified message is not acknowledged and stays queued for the next run.
                // The finally block still leaves the room.
                return account.api("GET", "/history?room=" + Uri.encode(room))
                    .let(::JSONObject).getJSONArray("messages").run {
                        (0 until length()).any { historyIndex ->
                            val item = getJSONObject(historyIndex)
                            item.optString("id") == event.id &&
                                item.optString("sender") == account.jid
                        }
                    }
            } finally {
                runCatching { chat.leave() }
            }
        }

        /**
         * Takes the [acknowledged] items out of [room]'s queue, re-read from preferences so that
         * rewrites committed during upload are kept. Every other item (beyond this worker's first ten,
         * Failed or unverified) stays in its original order.
         */
        internal fun pruneQueue(context: Context, prefs: SharedPreferences, account: String, room: String, acknowledged: Set<String>) {
            val key = "queue:$account:$room"
            val stored = JSONArray(prefs.getString(key, "[]"))
            val pending = JSONArray()
            val editor = prefs.edit()
            for (index in 0 until stored.length()) {
                val item = stored.getJSONObject(index)
                if (item.optString("id") !in acknowledged) pending.put(item) else {
                    val event = Event.read(item)
                    editor.recordOwnReaction(account, room, event)
                    TranscriptJobs(context).acknowledged(event, account, room)
                    File(context.filesDir, "queue-${item.optString("id")}.mp4").delete()
                }
            }
            // Pending items and recorded reactions are written in one commit. A failed commit
            // throws and ends in retryBounded.
            check(editor.putString(key, pending.toString()).commit())
        }
    }

    /**
     * The whole run holds the lock on the shared runtime, so it never overlaps other code that
     * synchronizes on it, and the disconnect in the finally block happens before the lock is
     * released.
     */
    override fun doWork(): Result = synchronized(AccountRuntime.shared) {
        PublicCutover.prepare(applicationContext)
        syncLocked()
    }

    private fun syncLocked(): Result {
        // Success rather than retry, so no background work is rescheduled while the UI is active;
        // what this run was asked for (a transcript got ready) is delivered by the foreground.
        if (uiActive) {
            foregroundDelivery?.invoke()
            return Result.success()
        }
        val session = runCatching {
            AccountStore(applicationContext).load(tls(applicationContext))
        }.getOrNull() ?: return Result.success()
        val runtime = AccountRuntime.shared
        val account = runtime.backgroundSession(session)
        try {
            HistoryGeneration.prepare(applicationContext, account.jid)
            val prefs = applicationContext.getSharedPreferences("prototype", Context.MODE_PRIVATE)
            RecordingHandoff(applicationContext).adopt(prefs, account.jid)
            val transcripts = TranscriptJobs(applicationContext)
            transcripts.ensureQueuedMedia(prefs, account.jid)
            transcripts.adoptReady(prefs, account.jid)
            val startedAt = System.currentTimeMillis()
            val roomPrefix = "queue:${account.jid}:"
            var connection: XMPPTCPConnection? = null
            for (rawRoom in prefs.all.entries.filter { it.key.startsWith(roomPrefix) }) {
                // This is a 60 second budget. It is also checked per item, and anything not
                // reached stays queued.
                if (uiActive || isStopped || System.currentTimeMillis() - startedAt > 60_000) break
                val room = rawRoom.key.removePrefix(roomPrefix)
                if (StandardRooms(applicationContext).known(account.jid, room)) continue
                val direct = queuedDirect(prefs, account.jid, room)
                val json = JSONArray(rawRoom.value as? String ?: "[]")
                val acknowledged = mutableSetOf<String>()
                try {
                    // Connect and check room access only when this room has work waiting to leave the device.
                    if (!direct && json.length() > 0) {
                        connection = connection ?: runtime.connected()
                        account.requireRoomAccess(room)
                    }
                    // At most ten items per room are handled in each run.
                    for (index in 0 until minOf(json.length(), 10)) {
                        if (uiActive || isStopped || System.currentTimeMillis() - startedAt > 60_000) break
                        val item = json.getJSONObject(index)
                        // Failed items are never acknowledged, so they remain in the queue.
                        if (item.optString("state") == "Failed") continue
                        connection = connection ?: runtime.connected()
                        if (sendQueued(applicationContext, prefs, account, connection, rawRoom.key, item, room, direct)) {
                            acknowledged += item.optString("id")
                        }
                    }
                } catch (unavailable: RoomUnavailable) {
                    // A room found unavailable skips pruning and moves on to the next room.
                    forgetUnavailableRoom(applicationContext, account.jid, room)
                    continue
                } catch (failure: HttpFailure) {
                    // A 403 or 404 on a group room is checked again. If the room is gone it is
                    // forgotten and the run moves on, otherwise the failure ends the run before
                    // this room's queue is pruned.
                    if (!direct && failure.code in setOf(403, 404)) {
                        try {
                            account.requireRoomAccess(room)
                        } catch (unavailable: RoomUnavailable) {
                            forgetUnavailableRoom(applicationContext, account.jid, room)
                            continue
                        }
                    }
                    throw failure
                }
                pruneQueue(applicationContext, prefs, account.jid, room, acknowledged)
            }
            // More transcripts became ready during this run, so another run is requested to
            // deliver them.
            if (transcripts.adoptReady(prefs, account.jid).isNotEmpty()) return Result.retry()
            if (uiActive || isStopped) return Result.success()
            val openRoom = prefs.getString("room:${account.jid}", null) ?: return Result.success()
            if (StandardRooms(applicationContext).known(account.jid, openRoom)) return Result.success()
            runtime.connected()
            try {
                account.requireRoomAccess(openRoom)
                val projection = JSONObject(account.api("GET", "/history?room=" + Uri.encode(openRoom)))
                val repository = MessageRepository(applicationContext)
                try {
                    repository.applyProjection(account.jid, openRoom, projection)
                } finally {
                    repository.close()
                }
            } catch (unavailable: RoomUnavailable) {
                forgetUnavailableRoom(applicationContext, account.jid, openRoom)
            }
            return Result.success()
        } catch (error: HttpFailure) {
            // Rejected credentials sign the account out and end without retry.
            if (AccountAuthentication.rejected(error)) {
                AccountAuthentication.signOut(applicationContext, account)
                return Result.failure()
            }
            // Any other 403 is treated as permanent.
            if (error.code == 403) return Result.failure()
            return retryBounded()
        } catch (error: Exception) {
            if (AccountAuthentication.rejected(error)) {
                AccountAuthentication.signOut(applicationContext, account)
                return Result.failure()
            }
            return retryBounded()
        } finally {
            // This disconnect runs on every outcome, including the early success returns.
            runtime.disconnect()
        }
    }

    /**
     * A retry is always returned while any account's queue holds a transcript not marked Failed.
     * Otherwise attempt counts 0 and 1 retry and the third attempt fails. Queue values that do not
     * parse count as having no transcript.
     */
    private fun retryBounded(): Result {
        // Keep retrying while a transcript is still waiting to be sent; otherwise give up after two attempts.
        val prefs = applicationContext.getSharedPreferences("prototype", Context.MODE_PRIVATE)
        val transcriptWaiting = prefs.all.any { entry ->
            entry.key.startsWith("queue:") && runCatching {
                JSONArray(entry.value as? String ?: "[]").let { events ->
                    (0 until events.length()).any {
                        val event = events.getJSONObject(it)
                        event.optString("kind") == "transcript" &&
                            event.optString("state") != "Failed"
                    }
                }
            }.getOrDefault(false)
        }
        if (transcriptWaiting || runAttemptCount < 2) return Result.retry()
        return Result.failure()
    }
}
