/*
 * Shows a confirmation dialog for signing one stored account out of the device, then does the
 * sign-out on a single background worker. A WeakHashMap keeps at most one showing dialog per
 * activity. After confirmation, the worker holds the AccountRuntime.shared lock and checks that
 * the stored and active sessions still equal the expected one. It then signs out and counts the
 * attempt a success only if the store afterwards loads nothing. The UI thread checks that the
 * store is still empty before calling onSignedOut, and app-token accounts get further cleanup on
 * the worker afterwards.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast
import java.util.WeakHashMap
import java.util.concurrent.Executors
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject

object AccountSignOut {
    /**
     * Weak keys let a finished activity be collected along with its entry; the value is the dialog
     * that activity currently owns.
     */
    private val dialogs = WeakHashMap<Activity, AlertDialog>()

    fun request(
        activity: Activity,
        expected: Session,
        displayName: String? = null,
        onSignedOut: () -> Unit,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // A second tap while a dialog is showing does nothing, so one activity never stacks two
        // confirmations.
        if (dialogs[activity]?.isShowing == true) return
        // A blank name falls back to the JID: "  " trims to "", becomes null and yields
        // expected.jid.
        val spoken = displayName?.trim()?.ifEmpty { null } ?: expected.jid
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Sign out of $spoken on this device?")
            .setMessage(
                if (expected.credentialType == CredentialType.PASSWORD)
                    "Your chats and queued messages are kept. You will need your password to sign back in."
                else
                    "Your chats and queued messages are kept. You will need to sign in again.",
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Sign out", null)
            .create()
        dialogs[activity] = dialog
        dialog.setOnDismissListener {
            // The identity check stops a dismissed older dialog from removing the entry of a newer
            // one.
            if (dialogs[activity] === dialog) dialogs.remove(activity)
        }
        dialog.setOnShowListener {
            val density = activity.resources.displayMetrics.density
            dialog.window?.setBackgroundDrawable(
                GradientDrawable().apply {
                    setColor(AlvevikPalette.menu)
                    cornerRadius = 24f * density
                },
            )
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(AlvevikPalette.text)
            dialog.findViewById<TextView>(
                activity.resources.getIdentifier("alertTitle", "id", "android"),
            )?.setTextColor(AlvevikPalette.text)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(AlvevikPalette.text)
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.setTextColor(AlvevikPalette.destructive)
            // Setting the listener on the button itself replaces the default handler, so the
            // dialog stays open until the worker dismisses it.
            positive.setOnClickListener {
                // Disabling both buttons and cancellation prevents a second sign-out or a
                // dismissal while the worker runs.
                positive.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                dialog.setCancelable(false)
                dialog.setMessage("Signing out…")
                        worker.execute {
                    var activeConnection: XMPPTCPConnection? = null
                    val removed = runCatching {
                        synchronized(AccountRuntime.shared) {
                            val stored = AccountStore(activity).load(AccountSyncWorker.tls(activity))
                            // If another account was stored, or the session changed in any
                            // compared field, nothing is signed out and the result is false.
                            if (!same(stored, expected)) return@synchronized false
                            val active = AccountRuntime.shared.session
                            if (active != null && !same(active, expected)) return@synchronized false
                            if (expected.credentialType == CredentialType.PASSWORD) {
                                PushRegistration.unregister(activity, expected, false)
                            }
                            activeConnection = AccountAuthentication.signOut(activity, expected, true)
                            // Success means the store is empty after sign-out; any exception in
                            // this block also yields false through getOrDefault.
                            AccountStore(activity).load(AccountSyncWorker.tls(activity)) == null
                        }
                    }.getOrDefault(false)
                    // The connection returned by signOut is closed on its own daemon thread, so
                    // the worker moves on to the UI update without waiting, and disconnect errors
                    // are swallowed.
                    activeConnection?.let { connection ->
                        Thread(
                            { runCatching { connection.disconnect() } },
                            "alvevik-signout-disconnect",
                        ).apply {
                            isDaemon = true
                        }.start()
                    }
                    if (removed) runCatching { PushRegistration.schedule(activity) }
                    if (removed && expected.credentialType == CredentialType.APP_TOKEN) {
                        runCatching {
                            GoogleCredential.clearIfSafe(activity.applicationContext)
                        }
                    }
                    activity.runOnUiThread {
                        // A destroyed activity has already removed the dialog's window with its own.
                        if (!activity.isDestroyed) dialog.dismiss()
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // Another account may have been saved between the worker's check and this
                        // post, so the store is checked again under the same lock, and onSignedOut
                        // runs only if it is still empty.
                        synchronized(AccountRuntime.shared) {
                            val stillTarget = runCatching {
                                AccountStore(activity).load(AccountSyncWorker.tls(activity)) == null
                            }.getOrDefault(false)
                            if (removed && stillTarget) {
                                onSignedOut()
                            } else {
                                Toast.makeText(
                                    activity,
                                    "The account changed or could not be signed out. Please try again.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                    // This runs on the worker after the UI work is posted, so the dialog's outcome
                    // does not wait for the token cleanup callbacks.
                    if (removed && expected.credentialType == CredentialType.APP_TOKEN) {
                        TokenSignOutCleanup.run(
                            expected,
                            { session ->
                                TokenSignOutCleanup.boundedUnregister {
                                    PushRegistration.unregisterCaptured(
                                        activity.applicationContext,
                                        session,
                                    )
                                }
                            },
                            { session ->
                                AccountApi.request("/google/signout", JSONObject(), session)
                            },
                        )
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Compares jid, password, credential type, host, port and api; a null first session never
     * matches.
     */
    private fun same(first: Session?, second: Session): Boolean =
        first != null &&
            first.jid == second.jid &&
            first.password == second.password &&
            first.credentialType == second.credentialType &&
            first.host == second.host &&
            first.port == second.port &&
            first.api == second.api

    /**
     * One thread runs every confirmed sign-out in submission order, so two requests never overlap
     * on the worker.
     */
    private val worker = Executors.newSingleThreadExecutor()
}
