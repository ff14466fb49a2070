/*
 * Wraps two X509 trust managers into one: each check goes to the platform manager first, and goes
 * to the additional manager only when the platform throws CertificateException, so a chain passes
 * if either manager accepts it.
 */
package dev.alvevik.alpha

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

// Trusts whatever the platform trusts, falling back to the additional trust manager.
class AugmentedTrustManager(private val platform: X509TrustManager, private val additional: X509TrustManager) :
    X509TrustManager {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            platform.checkServerTrusted(chain, authType)
        } catch (error: CertificateException) {
            // Any exception from the additional manager reaches the caller, and the platform's
            // CertificateException is dropped.
            additional.checkServerTrusted(chain, authType)
        }
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            platform.checkClientTrusted(chain, authType)
        } catch (error: CertificateException) {
            additional.checkClientTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        platform.acceptedIssuers + additional.acceptedIssuers
}
