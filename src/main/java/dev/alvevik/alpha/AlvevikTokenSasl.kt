/*
 * Adds a Smack SASL mechanism named ALVEVIK-TOKEN that sends the authorization id, the
 * authentication id and the password in one message, joined by NUL characters. It works only once
 * a TLS session exists and has no callback-handler path. register adds it to Smack's global
 * registry a single time.
 */
package dev.alvevik.alpha

import javax.security.auth.callback.CallbackHandler

import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.sasl.SASLMechanism

class AlvevikTokenSasl : SASLMechanism() {
    override fun getName() = "ALVEVIK-TOKEN"
    override fun getPriority() = 1
    override fun authzidSupported() = true
    override fun newInstance(): SASLMechanism = AlvevikTokenSasl()
    @Throws(SmackException.SmackSaslException::class)
    override fun authenticateInternal(callbackHandler: CallbackHandler) {
        throw SmackException.SmackSaslException("Callback authentication unsupported")
    }
    @Throws(SmackException.SmackSaslException::class)
    override fun getAuthenticationText(): ByteArray {
        // A null sslSession means the connection has no TLS session, so no credentials are sent.
        if (sslSession == null) throw SmackException.SmackSaslException("Verified TLS required")
        val delegatedDevice = authorizationId ?: ""
        return "$delegatedDevice\u0000$authenticationId\u0000$password".toByteArray()
    }
    override fun checkIfSuccessfulOrThrow() = Unit
    companion object {
        /**
         * Synchronized so the check and the registration happen together and concurrent callers
         * cannot add the mechanism twice.
         */
        @Synchronized
        fun register() {
            if (!SASLAuthentication.isSaslMechanismRegistered("ALVEVIK-TOKEN")) {
                SASLAuthentication.registerSASLMechanism(AlvevikTokenSasl())
            }
        }
    }
}
