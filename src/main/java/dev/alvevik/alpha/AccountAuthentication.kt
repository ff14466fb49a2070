/*
 * Recognises SASL rejections and signs an account out. signOut runs under the monitor of
 * AccountRuntime.shared, the same lock its @Synchronized methods use, so runtime state cannot
 * change partway through. It can bail out when the stored account no longer matches the expected
 * one. Otherwise it clears read positions, forgets the stored account, clears or detaches the
 * runtime, and cancels both background work names.
 */
package dev.alvevik.alpha

import android.content.Context
import androidx.work.WorkManager
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection

object AccountAuthentication {
    /**
     * True only when some cause in the chain is a SASL failure with one of the three listed
     * conditions.
     */
    fun rejected(error: Throwable): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is SASLErrorException && cause.saslFailure.saslErrorString in setOf("not-authorized", "account-disabled", "credentials-expired")) return true
            cause = cause.cause
        }
        return false
    }

    fun signOut(context: Context, expected: Session? = null, detach: Boolean = false): XMPPTCPConnection? = synchronized(AccountRuntime.shared) {
        val store = AccountStore(context)
        // Only sign out when the stored account is still the expected one.
        if (expected != null) {
            // If loading fails, it is treated as having no stored account, and nothing is signed
            // out.
            val current = runCatching { store.load(AccountSyncWorker.tls(context)) }.getOrNull()
            if (current == null || current.jid != expected.jid || current.password != expected.password || current.credentialType != expected.credentialType) return@synchronized null
        }
        // The JID is taken from the expected session first, then the runtime session, then the
        // store.
        val jid = expected?.jid ?: AccountRuntime.shared.session?.jid ?: runCatching { store.load(AccountSyncWorker.tls(context))?.jid }.getOrNull()
        jid?.let { MessageRepository(context).use { db -> db.clearReadPositions(it) } }
        // When detaching, the live connection is handed back without being disconnected; otherwise
        // clearAccount disconnects it and the result is null.
        store.forget(); val connection = if (detach) AccountRuntime.shared.detachAccount() else { AccountRuntime.shared.clearAccount(); null }
        WorkManager.getInstance(context).cancelUniqueWork("alvevik-account-catchup")
        WorkManager.getInstance(context).cancelUniqueWork("alvevik-push-sync")
        connection
    }
}
