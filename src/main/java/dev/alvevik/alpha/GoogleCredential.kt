/*
 * Signs a user in with Google through the Android Credential Manager and clears its saved
 * credential state when allowed. choose builds a request carrying the caller's nonce, issues it
 * from the activity's main executor and maps every outcome to one Result. Clearing and choosing go
 * through one shared GoogleAttemptGate: clearIfSafe starts only when startClear accepts its check
 * and then calls finishClear on each path, while choose runs inside whenClearFinished.
 */
package dev.alvevik.alpha

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleCredential {
    /**
     * Token carries a non-blank ID token; Cancelled means user or signal cancellation; any other
     * failure is Unavailable.
     */
    sealed interface Result {
        class Token(val value: String) : Result
        data object Cancelled : Result
        data object Unavailable : Result
    }

    private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    internal val gate = GoogleAttemptGate()

    /**
     * Returns an opaque token to hand back to endAttempt and ifActive.
     */
    fun beginAttempt(): Any = gate.begin()

    fun endAttempt(attempt: Any) = gate.end(attempt)

    fun <T> ifActive(attempt: Any, action: () -> T): T? = gate.ifActive(attempt, action)

    fun clearIfSafe(context: Context) {
        // Only clears when no session is active and no account is stored.
        if (!gate.startClear {
                // The session test and stored-account load run under the AccountRuntime.shared
                // lock; if startClear returns false, nothing is cleared.
                synchronized(AccountRuntime.shared) {
                    AccountRuntime.shared.session == null &&
                        AccountStore(context).load(AccountSyncWorker.tls(context)) == null
                }
            }) return
        // finishClear runs on success, on error, and on a synchronous throw, which is then
        // rethrown.
        try {
        CredentialManager.create(context).clearCredentialStateAsync(
            ClearCredentialStateRequest(),
            null,
            { it.run() },
            object : CredentialManagerCallback<Void?, ClearCredentialException> {
                override fun onResult(result: Void?) = gate.finishClear()
                override fun onError(e: ClearCredentialException) = gate.finishClear()
            },
        )
        } catch (e: Exception) { gate.finishClear(); throw e }
    }

    fun choose(
        activity: Activity,
        nonce: String,
        signal: CancellationSignal,
        callback: (Result) -> Unit,
    ) {
        gate.whenClearFinished {
        ContextCompat.getMainExecutor(activity).execute {
            // Cancellation or a dying activity seen on the main thread yields Cancelled before
            // Credential Manager is called.
            if (signal.isCanceled || activity.isDestroyed || activity.isFinishing) {
                callback(Result.Cancelled)
                return@execute
            }
            try {
                // A blank nonce throws here and ends in the catch below as Unavailable.
                require(nonce.isNotBlank())
                val option =
                    GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                        .setNonce(nonce)
                        .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                CredentialManager.create(activity).getCredentialAsync(
                    activity,
                    request,
                    signal,
                    ContextCompat.getMainExecutor(activity),
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                        override fun onResult(result: GetCredentialResponse) {
                            val credential = result.credential
                            // Anything but a CustomCredential of the Google ID token type, a parse
                            // failure in createFrom, or a blank token ends as Unavailable.
                            val idToken = runCatching {
                                require(
                                    credential is CustomCredential &&
                                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                                )
                                GoogleIdTokenCredential.createFrom(credential.data).idToken
                            }.getOrNull()
                            callback(
                                if (idToken.isNullOrBlank()) Result.Unavailable else Result.Token(idToken),
                            )
                        }

                        // Only GetCredentialCancellationException maps to Cancelled; every other
                        // error, such as no available credential, is Unavailable.
                        override fun onError(e: GetCredentialException) {
                            callback(
                                if (e is GetCredentialCancellationException) Result.Cancelled
                                else Result.Unavailable,
                            )
                        }
                    },
                )
            } catch (error: Exception) {
                // Synchronous failures from the builders or getCredentialAsync itself also become
                // Unavailable.
                callback(Result.Unavailable)
            }
        }
        }
    }
}
