/*
 * Checks incoming account links and form fields, and sends JSON requests to the account service
 * over HTTPS. link turns a verified https URL into a Link holding a kind and a token. The valid*
 * helpers check usernames, display names and passwords. request posts an optional JSON body, with
 * an optional session Authorization header, and returns the parsed reply only when it is a 2xx
 * response carrying "ok": true; any other reply becomes a Failure. connectionSecurityFailure
 * separately reports whether an error came from TLS or certificate handling.
 */
package dev.alvevik.alpha

import android.net.Uri
import org.json.JSONObject
import java.net.URL
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * Account management endpoint client.
 */
object AccountApi {
    const val BASE = "https://connect.service.example/account/v1"

    data class Link(val kind: String, val token: String)

    /**
     * Returns null unless every check passes: https scheme, this exact host, port 443 or none, one
     * of three known paths, no query, and a fragment that matches the whole pattern. For example,
     * a fragment of "token=" followed by 43 characters from A-Z, a-z, 0-9, '_' or '-' yields
     * Link(kind, those 43 characters).
     */
    fun link(uri: Uri?): Link? {
        if (uri == null || uri.scheme != "https" || uri.host != "connect.service.example" ||
            uri.port !in setOf(-1, 443)) return null
        val kind = when (uri.path) {
            "/account/signup" -> "signup"; "/account/reset" -> "reset"
            "/account/recovery-email" -> "recovery-email"; else -> return null
        }
        if (!uri.query.isNullOrEmpty()) return null
        /**
         * The raw encoded fragment is checked, so percent-escapes contain '%' and fail the pattern
         * instead of being decoded first.
         */
        val fragment = uri.encodedFragment ?: return null
        if (!Regex("token=[A-Za-z0-9_-]{43}").matches(fragment)) return null
        return Link(kind, fragment.substringAfter('='))
    }
    fun resetMatches(account: String?, result: JSONObject): Boolean = account != null && account == result.optString("jid")

    /**
     * The name must start with a lowercase letter or digit and be 3 to 32 characters long in
     * total, so "ab" fails and "abc" passes; reserved names are refused even when the pattern
     * matches.
     */
    fun validUsername(value: String) = Regex("[a-z0-9][a-z0-9._-]{2,31}").matches(value) &&
        value !in setOf("admin","administrator","system","accounts","support","assistant",
            "primaryassistant","alvevik","help","security","www","connect","groups",
            "conference","upload","updates")
    /**
     * Counts code points after trimming, so an emoji made of a surrogate pair counts as one and a
     * name of only spaces fails.
     */
    fun validDisplayName(value: String) = value.trim().codePointCount(0, value.trim().length) in 1..64
    /**
     * The length is counted in UTF-16 units, not code points.
     */
    fun validPassword(value: String) = value.length in 12..128

    fun request(path: String, data: JSONObject? = null, account: Session? = null,
                method: String = "POST"): JSONObject {
        val connection = URL("$BASE$path").openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx reply reaches the status check below and throws
            // Failure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            account?.let { connection.setRequestProperty("Authorization", it.authorization()) }
            data?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type","application/json")
                connection.outputStream.use { output ->
                    output.write(it.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = connection.responseCode
            // A missing, unreadable or non-JSON body becomes an empty object, which has no "ok"
            // flag and so counts as a failure.
            val result = runCatching {
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                JSONObject(text)
            }.getOrDefault(JSONObject())
            // For example, a 200 reply with {"ok":false,"error":"x"} throws Failure(200, "x",
            // message), where message is the server's message or the default text.
            if (code !in 200..299 || !result.optBoolean("ok")) {
                throw Failure(code, result.optString("error"), result.optString("message","Could not complete this request. Try again."))
            }
            return result
        } finally { connection.disconnect() }
    }

    class Failure(val status: Int, val error: String, message: String) : Exception(message)
}

/**
 * Walks the whole cause chain and returns true as soon as any link is an SSL, certificate or
 * security exception.
 */
fun connectionSecurityFailure(error: Throwable): Boolean {
    var cause: Throwable? = error
    while (cause != null) {
        if (cause is SSLException || cause is CertificateException || cause is SecurityException) return true
        cause = cause.cause
    }
    return false
}
