package dev.alvevik.alpha

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** TLS context that trusts exactly what the supplied trust manager accepts. */
class LabTls(val trustManager: X509TrustManager) {
    /**
     * Only the supplied trust manager is passed; key managers and randomness use provider
     * defaults.
     */
    val context: SSLContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
}
