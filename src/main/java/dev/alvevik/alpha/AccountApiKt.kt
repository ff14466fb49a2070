@file:JvmName("AccountApiKt")

package dev.alvevik.alpha

import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Walks the whole cause chain, so a wrapped TLS or certificate error still counts.
 */
fun connectionSecurityFailure(error: Throwable): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is SSLException || cause is CertificateException || cause is SecurityException) return true
        cause = cause.cause
    }
    return false
}
