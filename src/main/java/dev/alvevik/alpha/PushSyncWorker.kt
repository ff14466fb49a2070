/*
 * Runs push message sync as background work. Revocations are cleared first; then, under the shared
 * account runtime's lock, the stored session is connected and the installation is either
 * unregistered or re-registered with the saved token. In the second case pending directives are
 * fetched. Each directive loads the chat's direct or room projection, shows an alert for the
 * matching message and is either acknowledged or left for a later retry. Acknowledgements go back
 * in one request, readiness or retry state is recorded, and the runtime is disconnected unless the
 * UI is active.
 */
package dev.alvevik.alpha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject

class PushSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(SYNC_CHANNEL, "Message sync", NotificationManager.IMPORTANCE_MIN)
        )
        val notification =
            NotificationCompat.Builder(applicationContext, SYNC_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_alvevik).setContentTitle("alvevik")
                .setContentText("Checking new messages").setSilent(true).build()
        // On API 29 and later the notification is tied to the data-sync foreground service type;
        // older versions use the two-argument form without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(
                SYNC_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        else ForegroundInfo(SYNC_NOTIFICATION_ID, notification)
    }

    override fun doWork(): Result {
        PublicCutover.prepare(applicationContext)
        val revokeFinished = PushRegistration.revokePending(applicationContext)
        val result =
            synchronized(AccountRuntime.shared) {
                sync()
            }
        // A successful sync still yields retry while revocation is unfinished, so the work runs
        // again; a retry or failure from sync is returned unchanged.
        return if (revokeFinished || result != Result.success()) result else Result.retry()
    }

    private fun sync(): Result {
        val app = applicationContext
        // Without a stored session there is nothing to sync, so the work ends as success rather
        // than retrying.
        val session = AccountStore(app).load(AccountSyncWorker.tls(app)) ?: return Result.success()
        val runtime = AccountRuntime.shared
        // While the UI is active, the runtime is never switched to another account here; the work
        // retries instead.
        if (AccountSyncWorker.uiActive && runtime.session?.jid != session.jid) return Result.retry()
        if (runtime.session?.jid != session.jid) runtime.select(session)
        val authenticated = runtime.session ?: return Result.success()
        return try {
            runtime.connected()
            val installation = PushRegistration.installation(app)
            // When push is not allowed, the installation is unregistered and marked ready, and no
            // pending directives are fetched or acknowledged.
            if (!PushRegistration.allowed(app)) {
                PushRegistration.execute(
                    authenticated,
                    ControlOperation.PUSH_UNREGISTER,
                    JSONObject().put("installation", installation),
                )
                PushRegistration.recordReady(app, authenticated, installation)
                return Result.success()
            }
            // With no saved token the registration cannot be sent, so a token refresh is requested
            // and the work retries.
            val token =
                PushRegistration.prefs(app).getString("token", null)
                    ?: run {
                        PushRegistration.refresh(app)
                        return Result.retry()
                    }
            PushRegistration.execute(
                authenticated,
                ControlOperation.PUSH_REGISTER,
                JSONObject()
                    .put("installation", installation)
                    .put("token", token)
                    .put("preferences", PushRegistration.preferences(app, authenticated)),
            )
            val pending =
                PushRegistration.execute(
                        authenticated,
                        ControlOperation.PUSH_PENDING,
                        JSONObject().put("installation", installation),
                    )
                    .getJSONArray("pending")
            val delivered = JSONArray()
            var retry = false
            val messages = MessageRepository(app)
            try {
                for (index in 0 until pending.length()) {
                    // Returning here skips the acknowledgement request, so deliveries collected
                    // earlier in this loop are not acknowledged; the repository is still closed by
                    // the finally block.
                    if (isStopped) return Result.retry()
                    val directive = pending.getJSONObject(index)
                    val chat = directive.getString("chat")
                    val direct = directive.getBoolean("direct")
                    try {
                        // Room directives check access first; a RoomUnavailable from this check or
                        // the fetch acknowledges the delivery in the catch below.
                        if (!direct) authenticated.requireRoomAccess(chat)
                        val path =
                            if (direct) "/direct?jid=${Uri.encode(chat)}"
                            else "/history?room=${Uri.encode(chat)}"
                        val response = JSONObject(authenticated.api("GET", path))
                        messages.applyProjection(authenticated.jid, chat, response)
                        // The projection is applied before reading, so a directive matches only a
                        // stored message with the same sender and id.
                        val record =
                            messages
                                .read(authenticated.jid, chat, direct)
                                .firstOrNull {
                                    it.first == directive.getString("sender") &&
                                        it.second.id == directive.getString("id")
                                }
                        if (record != null) {
                            MessageAlerts.show(
                                app,
                                authenticated,
                                chat,
                                direct,
                                record.first,
                                record.second,
                                messages,
                            )
                            delivered.put(directive.getString("delivery"))
                            continue
                        }
                        // Keep waiting only while the target is not listed as
                        // deleted, the projection predates the directive and the
                        // directive is at most 24 hours old; otherwise the
                        // delivery is acknowledged.
                        val deleted = response.optJSONArray("deleted") ?: JSONArray()
                        val terminal =
                            (0 until deleted.length()).any { deleteIndex ->
                                val item = deleted.optJSONObject(deleteIndex)
                                item != null &&
                                    item.optString("id") == directive.getString("id") &&
                                    item.optString("sender") == directive.getString("sender")
                            }
                        // With at = 1000 and a projection generation of 1200, the delivery is
                        // acknowledged even without a matching record; with generation 900 and a
                        // recent at, retry is set and the delivery stays unacknowledged.
                        if (
                            terminal ||
                                response.optLong("generation") >= directive.getLong("at") ||
                                System.currentTimeMillis() - directive.getLong("at") > 86_400_000L
                        ) {
                            delivered.put(directive.getString("delivery"))
                        } else {
                            retry = true
                        }
                    } catch (ignored: RoomUnavailable) {
                        delivered.put(directive.getString("delivery"))
                    }
                }
            } finally {
                // Closing in finally also covers the early return on stop and any exception thrown
                // by a directive.
                messages.close()
            }
            // The acknowledgement request is sent only when at least one delivery was collected.
            if (delivered.length() > 0)
                PushRegistration.execute(
                    authenticated,
                    ControlOperation.PUSH_ACK,
                    JSONObject().put("installation", installation).put("deliveries", delivered),
                )
            PushRegistration.recordReady(app, authenticated, installation)
            // A full batch of 100 may leave more pending directives, so
            // another sync is scheduled right away.
            if (pending.length() >= 100) PushRegistration.schedule(app)
            if (retry) Result.retry() else Result.success()
        } catch (error: Exception) {
            // Only the exception's class name and, for HttpFailure, its status code are logged.
            Log.w(
                "AlvevikPush",
                "Sync deferred: ${error.javaClass.simpleName}${if (error is HttpFailure) " status=${error.code}" else ""}",
            )
            // The last argument marks a 403 response, and the installation id is read again
            // because the one fetched in the try block is out of scope here.
            PushRegistration.recordRetry(
                app,
                authenticated,
                PushRegistration.installation(app),
                error is HttpFailure && error.code == 403,
            )
            // A rejected authentication signs the account out and fails; a 403 fails without
            // signing out; every other error retries.
            when {
                AccountAuthentication.rejected(error) -> {
                    AccountAuthentication.signOut(app, authenticated)
                    Result.failure()
                }
                error is HttpFailure && error.code == 403 -> Result.failure()
                else -> Result.retry()
            }
        } finally {
            // The runtime stays connected while the UI is active, on success and on failure alike.
            if (!AccountSyncWorker.uiActive) runtime.disconnect()
        }
    }

    private companion object {
        /**
         * The channel id and notification id are shared by every call to getForegroundInfo, so
         * repeated foreground runs reuse one channel and one notification slot.
         */
        const val SYNC_CHANNEL = "alvevik-sync"
        const val SYNC_NOTIFICATION_ID = 77889
    }
}
