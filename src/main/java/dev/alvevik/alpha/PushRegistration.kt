package dev.alvevik.alpha

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Push registration state lives in the private "alvevik-push" preferences; retry and ready
 * status is kept per scope from statusScope, so old scopes simply stop being read.
 */
object PushRegistration {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("alvevik-push", Context.MODE_PRIVATE)

    fun installation(context: Context): String {
        val values = prefs(context)
        // A stored value is returned unchanged; a new UUID is made only when none is stored.
        values.getString("installation", null)?.let { return it }
        val value = UUID.randomUUID().toString()
        // Written synchronously so the identifier is stored before it is used.
        values.edit().putString("installation", value).commit()
        return value
    }

    /**
     * Below API 33 posting notifications needs no runtime permission.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun refresh(context: Context) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            prefs(context).edit().putString("token", token).apply()
            schedule(context)
        }.addOnFailureListener { error ->
            // Without a token, count a retry for the active account so a
            // lasting failure is reported by problem().
            Log.w("AlvevikPush", "Token refresh deferred: ${error::class.java.simpleName}")
            // With no active session the failure is only logged and nothing is counted.
            AccountRuntime.shared.session?.let { account ->
                recordRetry(context, account, installation(context))
            }
        }
    }

    // A status is scoped to the account's credentials, server, API and
    // installation, so a change to any of them starts a fresh status.
    private fun statusScope(account: Session, installation: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(
                listOf(account.jid, account.password, account.host, account.port.toString(), account.api, installation)
                    .joinToString("\u0000")
                    .toByteArray(Charsets.UTF_8),
            )
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    @Synchronized
    internal fun recordReady(
        context: Context,
        account: Session,
        installation: String,
        now: Long = System.currentTimeMillis(),
    ) {
        val scope = statusScope(account, installation)
        context.getSharedPreferences("alvevik-push", Context.MODE_PRIVATE).edit()
            // Clear the unscoped status key and any failure state for this
            // scope, then record when it became ready.
            .remove("status")
            .remove("failureSince:$scope")
            .remove("failures:$scope")
            .remove("problem:$scope")
            .putLong("readyAt:$scope", now)
            .apply()
    }

    /**
     * Synchronized because counters are read and rewritten here; concurrent failures could
     * otherwise lose a count. The first failure time is kept, the count grows by one, and a
     * permanent problem stays set until recordReady clears the scope.
     */
    @Synchronized
    internal fun recordRetry(
        context: Context,
        account: Session,
        installation: String,
        permanent: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ) {
        val values = context.getSharedPreferences("alvevik-push", Context.MODE_PRIVATE)
        val scope = statusScope(account, installation)
        values.edit()
            .putLong("failureSince:$scope", values.getLong("failureSince:$scope", now))
            .putInt("failures:$scope", values.getInt("failures:$scope", 0) + 1)
            .putBoolean("problem:$scope", permanent || values.getBoolean("problem:$scope", false))
            .apply()
    }

    internal fun problem(
        context: Context,
        account: Session,
        installation: String = installation(context),
        now: Long = System.currentTimeMillis(),
    ): String? {
        val values = context.getSharedPreferences("alvevik-push", Context.MODE_PRIVATE)
        val scope = statusScope(account, installation)
        if (values.getBoolean("problem:$scope", false)) {
            return "The server could not enable message alerts. Retry, or check your account's server settings."
        }
        // Zero means no failure is recorded. For example, failures at t, t+5 and t+10 minutes
        // report a delay from t+15 minutes, while two failures never do.
        val started = values.getLong("failureSince:$scope", 0)
        // Report a delay after 15 minutes of failures with at least 3 attempts.
        return if (
            started > 0 &&
            now - started >= 900_000L &&
            values.getInt("failures:$scope", 0) >= 3
        ) {
            "Message alerts have been delayed. Check your connection and retry."
        } else {
            null
        }
    }

    fun schedule(context: Context, urgent: Boolean = false) {
        // Append to pending sync work rather than replacing it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "alvevik-push-sync",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(PushSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                // Urgent requests run expedited, falling back to ordinary
                // work when the expedited quota is exhausted.
                .apply {
                    // Setting nothing here keeps non-urgent requests as ordinary work.
                    if (urgent) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                }
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    fun preferences(context: Context, account: Session): JSONObject {
        // The jid in the prefix keeps other accounts' keys out. For example,
        // "notifications:a@b:mentions" is returned as "mentions", and any non-Int value becomes 0.
        val prefix = "notifications:${account.jid}:"
        val out = JSONObject()
        context.getSharedPreferences("prototype", Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith(prefix) }
            .forEach { (key, value) -> out.put(key.removePrefix(prefix), value as? Int ?: 0) }
        return out
    }

    fun execute(
        account: Session,
        op: ControlOperation,
        payload: JSONObject,
    ): JSONObject {
        val connection = AccountRuntime.shared.connected()
        // The domain is the text after '@'; without an '@' the whole jid is used.
        val domain = account.jid.substringAfter('@')
        return XmppControlApi(connection, domain).execute(
            ControlRequest(op, null, payload),
        )
    }

    // Unregisters this installation over a dedicated connection for the account.
    fun unregisterCaptured(context: Context, account: Session) {
        val connection = account.connect()
        try {
            val domain = account.jid.substringAfter('@')
            XmppControlApi(connection, domain).execute(
                ControlRequest(
                    ControlOperation.PUSH_UNREGISTER,
                    null,
                    JSONObject().put("installation", installation(context)),
                ),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Each account gets its own directory, named by the hex SHA-256 of its jid, and the wrapper
     * points AccountStore's no-backup directory there. This keeps captures for different accounts
     * apart.
     */
    private fun revocationContext(context: Context, jid: String): Context {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(jid.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val directory = File(context.noBackupFilesDir, "push-revocations/$key").apply { mkdirs() }
        return object : ContextWrapper(context) {
            override fun getNoBackupFilesDir(): File = directory
        }
    }

    // Store the captured credential privately before any network attempt, so
    // a pending revocation survives the process; a successful server
    // acknowledgement forgets only this entry.
    fun unregister(context: Context, account: Session, attemptNow: Boolean = true) {
        // App-token accounts keep no capture. The attempt is best effort and a failure is dropped.
        if (account.credentialType == CredentialType.APP_TOKEN) {
            if (attemptNow) runCatching {
                execute(
                    account,
                    ControlOperation.PUSH_UNREGISTER,
                    JSONObject().put("installation", installation(context)),
                )
            }
            return
        }

        val revocation = revocationContext(context, account.jid)
        AccountStore(revocation).save(account)
        if (!attemptNow) return
        // The capture is forgotten only after the server acknowledges.
        val revoked = runCatching {
            execute(
                account,
                ControlOperation.PUSH_UNREGISTER,
                JSONObject().put("installation", installation(context)),
            )
        }
        if (revoked.isSuccess) {
            AccountStore(revocation).forget()
        }
        // Sync is scheduled whether or not the revocation succeeded.
        schedule(context)
    }

    // Returns true when every retained capture was revoked or rejected by the
    // server; any other failure keeps the capture and returns false.
    fun revokePending(context: Context): Boolean {
        var complete = true
        context.noBackupFilesDir.resolve("push-revocations").listFiles()?.forEach { directory ->
            if (!directory.isDirectory) return@forEach
            val pending = object : ContextWrapper(context) {
                override fun getNoBackupFilesDir(): File = directory
            }
            try {
                val account = AccountStore(pending).load(AccountSyncWorker.tls(context)) ?: return@forEach
                val connection = account.connect()
                try {
                    XmppControlApi(connection, account.jid.substringAfter('@')).execute(
                        ControlRequest(
                            ControlOperation.PUSH_UNREGISTER,
                            null,
                            JSONObject().put("installation", installation(context)),
                        ),
                    )
                    AccountStore(pending).forget()
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                // Rejected credentials cannot succeed later, so the capture is dropped rather than
                // retried.
                if (AccountAuthentication.rejected(error)) {
                    AccountStore(pending).forget()
                } else {
                    complete = false
                }
            }
        }
        // Also true when no revocation directory exists, since listFiles then returns null.
        return complete
    }
}
