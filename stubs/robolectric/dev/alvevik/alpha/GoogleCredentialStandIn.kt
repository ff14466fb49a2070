// STAND-IN for Google's credential service (Credential Manager with Google's provider), which
// Robolectric lacks: the provider androidx.credentials 1.3.0 finds through a service's
// CREDENTIAL_PROVIDER_KEY meta-data once the framework's credential service is off. It answers
// GetSignInWithGoogleOption with a real GoogleIdTokenCredential whose ID token is an unsigned JWT
// (sub, email, name and the request's nonce) for the chosen account, or cancels, or has no
// credential, as a test says; it counts cleared credential states. Installed by TestAlvevikApplication.
package dev.alvevik.alpha

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleCredentialStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    data class Account(val sub: String, val email: String, val name: String)
    enum class Answer { ACCOUNT, CANCEL, NO_CREDENTIAL }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val chosen = account
        executor.execute {
            when {
                answer == Answer.CANCEL -> callback.onError(GetCredentialCancellationException("The chooser was closed."))
                answer == Answer.NO_CREDENTIAL || option == null -> callback.onError(NoCredentialException("No Google account."))
                else -> callback.onResult(GetCredentialResponse(CustomCredential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    GoogleIdTokenCredential.Builder().setId(chosen.email).setDisplayName(chosen.name)
                        .setIdToken(idToken(chosen, option.nonce.orEmpty())).build().data,
                )))
            }
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        clears++
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered.")) }

    companion object {
        /** What the chooser picks next; reset for every test by [install]. */
        @Volatile var account = Account("google-standin", "standin@gmail.example", "Stand In")
        @Volatile var answer = Answer.ACCOUNT
        @Volatile var clears = 0

        /** Turns Robolectric's silent framework service off and names this provider in a service. */
        fun install(application: Application) {
            answer = Answer.ACCOUNT
            clears = 0
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(application.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = application.packageName
                name = GoogleCredentialStandIn::class.java.name
                applicationInfo = application.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleCredentialStandIn::class.java.name)
                }
            })
        }

        /** Google's ID token for [account], unsigned: base64url header.payload and an empty signature. */
        fun idToken(account: Account, nonce: String): String {
            val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("sub", account.sub)
                .put("email", account.email).put("email_verified", true).put("name", account.name).put("nonce", nonce)
            return encode(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(payload) + "."
        }
    }
}
